package com.branerio.lightcontrol.model

import android.graphics.drawable.Drawable

// 定义数据类
data class ListItem(
    val icon: Drawable,
    var text: String,
    var subTitle: String? = null,
    val buttonText: String = "控制",
    val showButton: Boolean = true
)
