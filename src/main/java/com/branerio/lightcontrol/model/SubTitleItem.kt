/*
 * Title record with two optional subtitles and an optional id of any type.
 */
package com.branerio.lightcontrol.model

data class SubTitleItem(val title: String, val subTitle: String?, val secondSubTitle: String?, val id: Any? = null)
