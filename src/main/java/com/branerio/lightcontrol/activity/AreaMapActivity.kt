/*
 * Shows a project area on a Baidu map. The area's address is geocoded and the map is centred on
 * the result, and control boxes fetched over HTTP are then marked on the map. The map is built
 * only after the phone-state permission is granted, either at once in onCreate or later in
 * onRequestPermissionsResult. Control boxes are requested only after a geocode succeeds, since
 * they need baiduMap and follow the area marker. The MapView gets the activity's resume, pause and
 * destroy calls forwarded to it.
 */
package com.branerio.lightcontrol.activity

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.widget.TextView
import com.baidu.mapapi.SDKInitializer
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.geocode.GeoCodeOption
import com.baidu.mapapi.search.geocode.GeoCodeResult
import com.baidu.mapapi.search.geocode.GeoCoder
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult
import com.branerio.lightcontrol.R
import com.branerio.lightcontrol.model.ControlBox
import com.branerio.lightcontrol.model.ProjectArea
import com.branerio.lightcontrol.util.HttpService
import com.branerio.lightcontrol.util.REQUEST_READ_PHONE_STATE
import com.branerio.lightcontrol.util.UncaughtExceptionHandlerImpl
import com.branerio.lightcontrol.util.Util
import org.json.JSONObject

class AreaMapActivity : AppCompatActivity() {

    /**
     * Assigned in initView. The geocode callback and addBoxMarker both use it, so they must not
     * run before initView.
     */
    lateinit var baiduMap: BaiduMap

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Baidu SDK must be initialised before the layout holding the MapView is inflated.
        SDKInitializer.initialize(applicationContext)
        setContentView(R.layout.activity_area_map)

        Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionHandlerImpl(this))

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "区域地图"

        // The map is built only once READ_PHONE_STATE is granted. Otherwise the request's result
        // arrives in onRequestPermissionsResult under REQUEST_READ_PHONE_STATE.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_PHONE_STATE), REQUEST_READ_PHONE_STATE)
        } else {
            initView()
        }
    }

    private fun initView() {
        // The launching intent must carry a ProjectArea under "area". A missing extra throws here.
        val area = intent.extras!!.get("area") as ProjectArea

        val textViewAddress = findViewById<TextView>(R.id.textViewAddress)
        textViewAddress.text = area.address

        val mapView = findViewById<MapView>(R.id.mapView)
        baiduMap = mapView.map

        val geoCoder = GeoCoder.newInstance()
        val geoCodeOption = GeoCodeOption()
        // Counts geocode attempts for the retry rule in onGetGeoCodeResult.
        var geoCodeCount = 1
        geoCodeOption.mAddress = area.address
        // The full address is also used as the city value.
        geoCodeOption.mCity = area.address
        geoCoder.setOnGetGeoCodeResultListener(object : OnGetGeoCoderResultListener {
            override fun onGetReverseGeoCodeResult(result: ReverseGeoCodeResult?) {
                TODO("not implemented")
            }

            override fun onGetGeoCodeResult(result: GeoCodeResult?) {
                // A null result throws. A result with no location falls through to the retry
                // branch.
                if (result!!.location != null) {
                    baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(result.location, 15f))

                    val bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_geo)
                    val option = MarkerOptions().position(result.location).icon(bitmapDescriptor).title(area.areaName)
                    baiduMap.addOverlay(option)

                    addBoxMarker()
                } else {
                    // Post-increment compares the old value. Failures seen with the count at 1, 2
                    // and 3 each retry, and the failure seen at 4 gives up, so there are at most
                    // four geocode requests in all.
                    if (geoCodeCount++ <= 3) geoCoder.geocode(geoCodeOption) else {
                        Util.showLongTimeMessage(this@AreaMapActivity, "定位失败，请稍候重试")
                        this@AreaMapActivity.finish()
                    }
                }
            }
        })
        geoCoder.geocode(geoCodeOption)
    }

    /**
     * Fetches the area's control boxes and puts one marker on the map for each box that has
     * coordinates. The spots dialog shown before the request is hidden in onGet.
     */
    fun addBoxMarker() {
        val service = HttpService(object : HttpService.HttpServiceCallBack {
            override fun onGet(jsonObject: JSONObject) {
                super.onGet(jsonObject)

                Util.hideSpotsDialog()

                val array = jsonObject.getJSONArray("controlBoxes")
                val bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding)
                // An empty array gives the range 0..-1, so no markers are added.
                for (index in 0..(array.length()-1)) {
                    val item = array.getJSONObject(index)
                    // Copy each JSON value into the field of the same name
                    val box = ControlBox::class.java.newInstance()
                    for (field in ControlBox::class.java.declaredFields) {
                        field.isAccessible = true
                        try {
                            var value = item.get(field.name)
                            if (value == JSONObject.NULL) value = null
                            field.set(box, value)
                        } catch (e: Exception) {
                            // keys missing from the JSON leave the field unset
                        }
                    }
                    // Boxes lacking either coordinate are skipped. LatLng takes latitude first.
                    if (box.longitude != null && box.latitude != null) {
                        val location = LatLng(box.latitude.toDouble(), box.longitude.toDouble())
                        val option = MarkerOptions().position(location).icon(bitmapDescriptor).title(box.deviceName)
                        baiduMap.addOverlay(option)
                    }
                }

                // The listener is set once per response. Returning false lets the map go on with
                // its default handling of the click.
                baiduMap.setOnMarkerClickListener(object: BaiduMap.OnMarkerClickListener {
                    override fun onMarkerClick(marker: Marker): Boolean {
                        Util.showShortTimeMessage(this@AreaMapActivity, marker.title)
                        return false
                    }
                })
            }
        })

        val area = intent.extras!!.get("area") as ProjectArea
        // The server receives the area id as the string parameter "id".
        val parameters = hashMapOf("id" to "${area.areaId}")
        Util.showSpotsDialog(this)
        service.get("ControlBox", "GetControlBoxes", parameters)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_READ_PHONE_STATE) {
            // If the permission is denied, or the request is interrupted (no results), the screen
            // closes, since there is no other path to initView.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) initView() else finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item!!.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    /**
     * The MapView gets the activity's lifecycle calls forwarded so it can manage its own
     * resources.
     */
    override fun onDestroy() {
        super.onDestroy()
        val mapView = findViewById<MapView>(R.id.mapView)
        mapView.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        val mapView = findViewById<MapView>(R.id.mapView)
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        val mapView = findViewById<MapView>(R.id.mapView)
        mapView.onPause()
    }

}
