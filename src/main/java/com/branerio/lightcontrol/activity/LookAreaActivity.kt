/*
 * Lists the control areas of one project and opens a map for a tapped area. onCreate sets up an
 * HttpService callback, shows a progress dialog, then requests the areas for the projectId extra.
 * The callback hides the dialog, fills the shared areas list and builds the list rows. The click
 * listener reads that same list, so row order must match the order in which areas were added.
 */
package com.branerio.lightcontrol.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import com.branerio.lightcontrol.R
import com.branerio.lightcontrol.adapter.IconTextAdapter
import com.branerio.lightcontrol.model.ListItem
import com.branerio.lightcontrol.model.ProjectArea
import com.branerio.lightcontrol.util.HttpService
import com.branerio.lightcontrol.util.Util
import org.json.JSONObject

class LookAreaActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_look_area)
        with(supportActionBar!!) {
            setDisplayHomeAsUpEnabled(true)
            title = "项目区域"
        }
        // Filled inside the response callback and read by the click listener; each row's index
        // refers to this list.
        val areas = arrayListOf<ProjectArea>()
        val service = HttpService(object : HttpService.HttpServiceCallBack {
            override fun onGet(jsonObject: JSONObject) {
                Util.hideSpotsDialog()
                super.onGet(jsonObject)
                if (jsonObject.getBoolean("success")) {
                    val projectAreaDatas = jsonObject.getJSONArray("controlAreas")
                    // An empty result shows the notice and returns before any adapter is set, so
                    // the list stays blank.
                    if (projectAreaDatas.length() == 0) {
                        runOnUiThread {
                            findViewById<TextView>(R.id.textViewInfo).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.textViewInfo).text = "尚未创建区域"
                        }
                        return
                    }
                    val listItems = arrayListOf<ListItem>()
                    for (index in 0 until projectAreaDatas.length()) {
                        val areaData = projectAreaDatas.getJSONObject(index)
                        // Fill each declared field of ProjectArea from the JSON value of the same name
                        val area = ProjectArea::class.java.newInstance()
                        // Each declared field is matched by name, so a JSON object like
                        // {"areaName":"A","address":null} sets address to Kotlin null via the NULL
                        // check below. A value whose type does not fit the field throws inside the
                        // try and leaves that field unset.
                        for (field in ProjectArea::class.java.declaredFields) {
                            field.isAccessible = true
                            try {
                                var value: Any? = areaData.get(field.name)
                                if (value == JSONObject.NULL) {
                                    value = null
                                }
                                field.set(area, value)
                            } catch (e: Exception) {
                                // fields missing from the JSON are left unset
                            }
                        }
                        areas.add(area)
                        // Every row gets the same area icon; only the text differs, taken from
                        // areaName.
                        listItems.add(ListItem(ContextCompat.getDrawable(this@LookAreaActivity, R.drawable.area)!!,
                                projectAreaDatas.getJSONObject(index).getString("areaName")))

                    }
                    // Views are only touched inside runOnUiThread, since the callback is not
                    // assumed to run on the UI thread.
                    runOnUiThread {
                        val iconTextAdapter = IconTextAdapter(this@LookAreaActivity, listItems)
                        findViewById<ListView>(R.id.listViewArea).adapter = iconTextAdapter
                    }
                } else Util.showShortTimeMessage(this@LookAreaActivity, jsonObject.getString("errorMessage"))
            }
        })
        // toString accepts any extra type, so the project id can arrive as a number or a string.
        val params = hashMapOf("projectId" to intent.extras!!.get("projectId").toString())
        Util.showSpotsDialog(this)
        service.get("ProjectArea", "GetControlAreas", params)
        findViewById<ListView>(R.id.listViewArea).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Uses the row id as the index into areas, which matches only while the adapter's
                // ids equal positions.
                if (areas[id.toInt()].address == null || areas[id.toInt()].address == "") {
                    Util.showShortTimeMessage(this@LookAreaActivity, "该区域没有地址信息，无法显示地图")
                    return
                }
                startActivity(Intent(this@LookAreaActivity, AreaMapActivity::class.java)
                        .putExtra("area", areas[id.toInt()]))
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The up button closes this screen and then still passes the item to the superclass.
        when (item!!.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
