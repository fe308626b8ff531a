/*
 * Mutable, serializable record of one weekday entry in a policy, with on and off time strings and
 * separate enable flags.
 */
package com.branerio.lightcontrol.model

import java.io.Serializable

data class PolicyDetails(
        var detailsId: Int = 0,
        var policyId: Int = 0,
        var weekDay: Int = 0,
        var onTime: String = "",
        var offTime: String = "",
        var onEnable: Boolean = true,
        var offEnable: Boolean = true) : Serializable{
}
