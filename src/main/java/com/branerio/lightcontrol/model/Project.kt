/*
 * Immutable project record; every field has a default, so it builds without arguments.
 */
package com.branerio.lightcontrol.model

data class Project(
        val projectId: Int = 0,
        val projectName: String = "",
        val agentId: Int = 0,
        val agentName: String = "",
        val address: String = "")
