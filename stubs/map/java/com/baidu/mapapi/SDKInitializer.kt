// Stand-in for the map SDK's initializer (the real SDK loads a native map engine, which cannot
// run here). Only the member AreaMapActivity calls.
package com.baidu.mapapi

import android.content.Context

object SDKInitializer {
    var context: Context? = null
        private set

    @JvmStatic
    fun initialize(context: Context) {
        this.context = context
    }
}
