/*
 * Serializable project area; policy fields and address are nullable, so an area may have no
 * policy.
 */
package com.branerio.lightcontrol.model

import java.io.Serializable

data class ProjectArea(
        val areaId: Int = 0,
        val areaName: String = "",
        val projectId: Int = 0,
        val policyId: Int? = null,
        val policyName : String? = null,
        val address: String? = null
) : Serializable
