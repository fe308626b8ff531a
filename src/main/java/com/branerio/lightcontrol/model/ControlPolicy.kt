package com.branerio.lightcontrol.model

import java.io.Serializable

//控制策略实体类
data class ControlPolicy(
// ID号、名称、星期几,开启时间,关闭时间,开启使能，关闭使能
    var policyId: Int = 0,
    var policyName: String = "",
    val weekDay: Int = 0,
    val onTime : String = "",
    val offTime: String = "",
    val onEnable : Boolean = true,
    val offEnable: Boolean = true,
    var agentId: Int? = null
): Serializable
