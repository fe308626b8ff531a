/*
 * Links a policy ID to a target named by area and optional box, module and circuit; id may hold
 * any type.
 */
package com.branerio.lightcontrol.model

data class PolicyApply(
    val id: Any = 0,
    val type: String = "",
    val areaName: String = "",
    val boxName: String? = null,
    val moduleName: String? = null,
    val circuitName: String? = null,
    val tableName: String = "",
    val policyId: Int = 0,
)
