// Stand-in for the map SDK's geocoding service (the real one asks the map vendor's servers, which
// cannot be reached here). It answers from the address table addresses.properties beside it, on
// the main thread; an address not in the table gets a result without a location.
package com.baidu.mapapi.search.geocode

import android.os.Handler
import android.os.Looper
import com.baidu.mapapi.model.LatLng
import java.util.Properties

class GeoCodeOption {
    @JvmField var mAddress: String? = null
    @JvmField var mCity: String? = null
}


class ReverseGeoCodeResult

interface OnGetGeoCoderResultListener {
    fun onGetGeoCodeResult(result: GeoCodeResult?)

    fun onGetReverseGeoCodeResult(result: ReverseGeoCodeResult?)
}

class GeoCoder private constructor() {
    private var listener: OnGetGeoCoderResultListener? = null

    fun setOnGetGeoCodeResultListener(listener: OnGetGeoCoderResultListener) {
        this.listener = listener
    }

    fun geocode(option: GeoCodeOption): Boolean {
        val location = addresses.getProperty(option.mAddress ?: "")?.split(",")?.let {
            LatLng(it[0].trim().toDouble(), it[1].trim().toDouble())
        }
        Handler(Looper.getMainLooper()).post { listener?.onGetGeoCodeResult(GeoCodeResult(location)) }
        return true
    }

    companion object {
        private val addresses = Properties().apply {
            GeoCoder::class.java.getResourceAsStream("addresses.properties")!!.reader(Charsets.UTF_8).use { load(it) }
        }

        @JvmStatic
        fun newInstance() = GeoCoder()
    }
}
