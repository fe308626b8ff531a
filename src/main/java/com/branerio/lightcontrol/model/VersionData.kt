/*
 * Holds one version record's fields, each with a default when no value is given.
 */
package com.branerio.lightcontrol.model

data class VersionData(
    val type: String = "",
    val versionCode: Int = 0,
    val versionName: String = "1.0",
    val length: Long = 0,
    val enabled: Boolean = true,
    val outputFile: String = "",
    val downloadPath: String = ""
)
