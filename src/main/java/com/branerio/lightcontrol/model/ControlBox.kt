/*
 * Describes a control box with optional coordinates, online flag and optional policy; defaults
 * allow construction without arguments.
 */
package com.branerio.lightcontrol.model

data class ControlBox(
    val deviceId :String = "",
    val deviceName :String = "",
    val longitude :String? = null,
    val latitude:String ? = null,
    val onLine :Boolean = false,
    val connectionTypeName :String = "",
    val parentPolicyId:Int? = null,
    val policyName :String ? = null
)
