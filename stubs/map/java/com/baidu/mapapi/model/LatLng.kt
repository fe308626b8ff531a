// Stand-in for the map SDK's coordinate class: latitude first, as the SDK takes it.
package com.baidu.mapapi.model

data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)
