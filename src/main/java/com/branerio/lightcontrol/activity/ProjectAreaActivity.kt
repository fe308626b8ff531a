/*
 * Lists a project's areas fetched from the server and lets the user either switch an area on or
 * off or apply a policy to it, depending on the "action" extra. onCreate shows a spinner and
 * requests GetControlAreas. The callback fills areas and items, then binds the adapter on the UI
 * thread. A row button leads to controlDevice or applyPolicy, and a row tap opens
 * ControlBoxActivity for that area.
 */
package com.branerio.lightcontrol.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.branerio.lightcontrol.R
import com.branerio.lightcontrol.adapter.IconTextButtonAdapter
import com.branerio.lightcontrol.model.ListItem
import com.branerio.lightcontrol.model.ProjectArea
import com.branerio.lightcontrol.util.ControlType
import com.branerio.lightcontrol.util.HttpService
import com.branerio.lightcontrol.util.UncaughtExceptionHandlerImpl
import com.branerio.lightcontrol.util.Util
import com.branerio.lightcontrol.util.applyPolicy
import com.branerio.lightcontrol.util.currentUser
import org.json.JSONObject
import android.support.v7.app.AppCompatActivity

class ProjectAreaActivity : AppCompatActivity() {

    /**
     * areas and items are appended together, one pair per JSON element, so index i in one always
     * matches index i in the other; both click handlers rely on this.
     */
    val areas = mutableListOf<ProjectArea>()
    val items = mutableListOf<ListItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_project_area)

        // Replaces the process-wide default handler each time this activity is created.
        Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionHandlerImpl(this))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "项目区域"

        // Any value other than "control" is treated as policy mode, both for the button label and
        // for what the button does.
        var action = intent.extras!!["action"].toString()

        var httpService = HttpService(object : HttpService.HttpServiceCallBack {
            override fun onGet(jsonObject: JSONObject) {
                Util.hideSpotsDialog()
                super.onGet(jsonObject)
                // The spinner is already hidden; a response without success shows its error message.
                if (jsonObject.getBoolean("success")) {

                    var jsonArray = jsonObject.getJSONArray("controlAreas")
                    // Returning here skips binding the adapter, so the list stays empty and only
                    // the info text shows.
                    if (jsonArray.length() == 0) {
                        runOnUiThread {
                            val textViewInfo = findViewById<TextView>(R.id.textViewInfo)
                            textViewInfo.visibility = View.VISIBLE
                            textViewInfo.text = "尚未创建区域"
                        }
                        return
                    }
                    for (i in 0 until jsonArray.length()) {
                        val areaJson = jsonArray.getJSONObject(i)
                        // Class.newInstance needs ProjectArea to have a public no-argument
                        // constructor.
                        val area = ProjectArea::class.java.newInstance()
                        // Copy each JSON value into the field of the same name
                        for (field in ProjectArea::class.java.declaredFields) {
                            field.isAccessible = true
                            try {
                                // JSONObject.NULL is turned into null so nullable fields get a
                                // real null; a value whose type does not match the field also
                                // throws in set and is swallowed below.
                                var value: Any? = areaJson.get(field.name)
                                if (value == JSONObject.NULL) {
                                    value = null
                                }
                                field.set(area, value)
                            } catch (e: Exception) {
                                // Fields missing from the JSON are left unset
                            }
                        }
                        areas.add(area)
                        // The title is read directly from "areaName", not from the filled area; a
                        // null policyName gives the subtitle "控制策略：无".
                        items.add(ListItem(ContextCompat.getDrawable(this@ProjectAreaActivity, R.drawable.area)!!, jsonArray.getJSONObject(i).getString("areaName"),
                                "控制策略：" + (area.policyName
                                        ?: "无"), if (action == "control") "控制" else "策略"))
                    }
                    runOnUiThread {
                        // Built only after the loop, so the adapter sees the full list.
                        var adapter = IconTextButtonAdapter(this@ProjectAreaActivity,items)
                        var listViewArea = findViewById<ListView>(R.id.listViewArea)
                        listViewArea.adapter = adapter
                        adapter.setOnItemButtonClickListener(object : IconTextButtonAdapter.OnItemButtonClickListener {
                            override fun onItemButtonClick(button: Button, position: Int) {
                                if (action == "control") {
                                    Util.showStatusDialog(this@ProjectAreaActivity) {
                                        // The dialog's boolean becomes the status sent to the
                                        // server: true sends 1, false sends 0.
                                        controlDevice(if (it) 1 else 0, position)
                                    }
                                } else {
                                    Util.showPolicyDialog(this@ProjectAreaActivity) { policyId, policyName ->
                                        applyPolicy(this@ProjectAreaActivity, ControlType.Area, areas[position].areaId, policyId)
                                        // The subtitle is changed locally once applyPolicy has
                                        // been called, and the list redraws through
                                        // notifyDataSetChanged.
                                        items[position].subTitle = "控制策略：$policyName"
                                        runOnUiThread {
                                            adapter.notifyDataSetChanged()
                                        }
                                    }
                                }

                            }
                        })
                    }
                } else Util.showShortTimeMessage(this@ProjectAreaActivity, jsonObject.getString("errorMessage"))
            }
        })

        // Both extras are read with !!, so starting this activity without extras throws.
        val map = hashMapOf<String, String>("projectId" to intent.extras!!["projectId"].toString())
        Util.showSpotsDialog(this)
        httpService.get("ProjectArea", "GetControlAreas", map)

        val listViewArea = findViewById<ListView>(R.id.listViewArea)
        // The adapter's row id is used as the index into areas, and the current action is passed
        // on unchanged.
        listViewArea.setOnItemClickListener { parent, view, position, id ->
            startActivity(Intent(this@ProjectAreaActivity, ControlBoxActivity::class.java).putExtra("areaId", areas[id.toInt()].areaId).putExtra("action", action))
        }
    }

    /**
     * Sends the area at index with status 1 or 0 and the current user's phone number, then shows
     * either the success text or the server's errorMessage. currentUser!! throws if no user is
     * set.
     */
    private fun controlDevice(status: Int, index: Int) {
        var httpService = HttpService(object : HttpService.HttpServiceCallBack {
            override fun onGet(jsonObject: JSONObject) {
                super.onGet(jsonObject)
                Util.hideSpotsDialog()
                Util.showShortTimeMessage(this@ProjectAreaActivity, if (jsonObject.getBoolean("success")) "命令成功发送" else jsonObject.getString("errorMessage"))
            }
        })
        val map = hashMapOf<String, String>("id" to areas[index].areaId.toString(),
                "status" to status.toString(), "mobilePhone" to currentUser!!.mobilePhone)
        Util.showSpotsDialog(this, "正在提交……")
        httpService.get("ProjectArea", "Control", map)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The up button closes the activity, but the call is still passed on to super.
        if (item!!.itemId == android.R.id.home)
            finish()
        return super.onOptionsItemSelected(item)
    }
}
