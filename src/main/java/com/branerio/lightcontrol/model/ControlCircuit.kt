package com.branerio.lightcontrol.model

/**
 * Identifies a circuit by device ID, module address and circuit address; status is an integer
 * defaulting to 0.
 */
data class ControlCircuit(
    val circuitId:Int = 0,
    val circuitName :String = "",
    val deviceId :String = "",
    val moduleAddress :Int = 0,
    val circuitAddress: Int = 0,
    val policyName:String ? = null,
    val parentPolicyId :Int ?=null,
    val circuitStatus :Int = 0
)
