// Stand-in for the map SDK's map objects (the real SDK draws with a native renderer, which cannot
// run here). Only the members AreaMapActivity calls: the map keeps the markers it is given, its
// status and the marker-click listener, so a run can see them and tap a marker.
package com.baidu.mapapi.map

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.baidu.mapapi.model.LatLng

class BaiduMap {
    val markers = mutableListOf<Marker>()
    var mapStatus: MapStatusUpdate? = null
        private set
    var onMarkerClickListener: OnMarkerClickListener? = null
        private set

    fun setMapStatus(update: MapStatusUpdate) {
        mapStatus = update
    }

    fun addOverlay(options: MarkerOptions): Marker {
        val marker = Marker(options.position!!, options.title ?: "", options.icon)
        synchronized(markers) { markers.add(marker) }
        return marker
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener) {
        onMarkerClickListener = listener
    }

    interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }
}

class MapView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    val map = BaiduMap()

    fun onResume() {}

    fun onPause() {}

    fun onDestroy() {}
}

class Marker(val position: LatLng, val title: String, val icon: BitmapDescriptor?)

class MarkerOptions {
    var position: LatLng? = null
        private set
    var icon: BitmapDescriptor? = null
        private set
    var title: String? = null
        private set

    fun position(position: LatLng) = apply { this.position = position }

    fun icon(icon: BitmapDescriptor) = apply { this.icon = icon }

    fun title(title: String) = apply { this.title = title }
}

data class BitmapDescriptor(val resourceId: Int)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromResource(resourceId: Int) = BitmapDescriptor(resourceId)
}

data class MapStatusUpdate(val target: LatLng, val zoom: Float)

object MapStatusUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(target: LatLng, zoom: Float) = MapStatusUpdate(target, zoom)
}
