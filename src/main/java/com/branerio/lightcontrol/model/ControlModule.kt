/*
 * Describes a device's module at a module address, with optional policy and defaulted fields.
 */
package com.branerio.lightcontrol.model

data class ControlModule(
    val moduleId : Int = 0,
    val deviceId:String = "",
    val circuitTypeName : String = "",
    val policyName :String? = null,
    val parentPolicyId :Int? = null ,
    val moduleAddress :Int = 0
)
