/*
 * Holds one circuit's icon, editable label and on/off state.
 */
package com.branerio.lightcontrol.model

import android.graphics.drawable.Drawable

data class CircuitItem(
    val icon:Drawable,
    var text:String,
    var status:Boolean
)
