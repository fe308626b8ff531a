/*
 * Drives the area list of the first project reached through main menu row 1 and checks what each
 * area row leads to. Row 1 toasts that it has no address and starts nothing. Row 0 opens a map
 * screen that shows the address, with one marker for the area and one for each box. Row 2 toasts a
 * location failure and finishes its screen.
 */
package com.branerio.lightcontrol

import android.Manifest
import android.widget.ListView
import android.widget.TextView
import com.baidu.mapapi.map.MapStatusUpdate
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AreaMapTest {
    @Test
    fun areaMapShowsTheAreaAndItsBoxes() {
        startServer()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val areas = openRow(openRow(signIn(), R.id.listViewMenu, 1), R.id.listViewProject, 0)
        assertEquals(listOf(listOf("玄武区"), listOf("鼓楼区"), listOf("秦淮区")), rows(areas, R.id.listViewArea))

        shadowOf(areas.findViewById<ListView>(R.id.listViewArea)).performItemClick(1)
        waitForToast("该区域没有地址信息，无法显示地图")
        assertNull(shadowOf(areas).nextStartedActivity)

        val mapScreen = openRow(areas, R.id.listViewArea, 0)
        assertEquals("南京市玄武区中山路", mapScreen.findViewById<TextView>(R.id.textViewAddress).text.toString())
        val map = mapScreen.findViewById<MapView>(R.id.mapView).map
        // The markers arrive after the screen opens, so the test polls until both markers and the
        // click listener exist.
        waitUntil("box markers") { map.markers.size == 2 && map.onMarkerClickListener != null }
        assertEquals(listOf("玄武区", "中山路1号箱"), map.markers.map { it.title })
        assertEquals(LatLng(32.0481, 118.7962), map.markers[1].position)
        // The camera centres on 32.0478, 118.7960 at zoom 15, a point that differs from the box
        // marker at 32.0481, 118.7962.
        assertEquals(MapStatusUpdate(LatLng(32.0478, 118.7960), 15f), map.mapStatus)
        // Calling the listener directly with the box marker stands in for a tap and should toast
        // the box's title.
        map.onMarkerClickListener!!.onMarkerClick(map.markers[1])
        waitForToast("中山路1号箱")

        val unplaced = openRow(areas, R.id.listViewArea, 2)
        waitForToast("定位失败，请稍候重试")
        assertTrue(unplaced.isFinishing)
    }
}
