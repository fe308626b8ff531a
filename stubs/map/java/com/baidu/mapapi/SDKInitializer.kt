// Stand-in for the map SDK's initializer (the real SDK loads a native map engine, which cannot
// run here). Only the member AreaMapActivity calls.
package com.baidu.mapapi

import android.content.Context

object SDKInitializer {
    /** Nothing to load: the stand-in map needs no engine. */
    @JvmStatic
    fun initialize(context: Context) {
    }
}
