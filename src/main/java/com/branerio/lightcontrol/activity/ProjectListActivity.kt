/*
 * Shows the current agent's projects as a list and lets the user open or switch each one. onCreate
 * sends a GetAllProjects request while a spots dialog shows. The onGet callback hides the dialog,
 * builds Project objects by reflection into the shared projects list, and installs an adapter on
 * the UI thread. A row tap opens ProjectAreaActivity or LookAreaActivity, depending on the
 * "action" extra. Each row's button opens a status dialog, and its result goes to controlDevice,
 * which sends a Control request.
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
import android.widget.Button
import com.branerio.lightcontrol.R
import com.branerio.lightcontrol.adapter.IconTextButtonAdapter
import com.branerio.lightcontrol.model.ListItem
import com.branerio.lightcontrol.model.Project
import com.branerio.lightcontrol.util.HttpService
import com.branerio.lightcontrol.util.Util
import com.branerio.lightcontrol.util.currentUser
import org.json.JSONObject

class ProjectListActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_project_list)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle("项目列表")

        // The launching Intent must carry an "action" extra, or the !! throws. Its string form
        // decides which screen a row tap opens.
        val action = intent.extras!!["action"].toString()

        // Shared by the callbacks and the click listener and filled only when the reply arrives.
        // Each JSON element adds one Project here and one ListItem to list, in the same order, so
        // row n maps to projects[n].
        val projects = ArrayList<Project>()
        val service = HttpService(object : HttpService.HttpServiceCallBack {
            override fun onError(e: Exception) = super.onError(e)
            override fun onPost(jsonObject: JSONObject) {
                super.onPost(jsonObject)
            }

            override fun onGet(jsonObject: JSONObject) {
                Util.hideSpotsDialog()
                super.onGet(jsonObject)
                if (jsonObject.getBoolean("success")) {
                    val jsonArray = jsonObject.getJSONArray("projects")
                    if (jsonArray.length() == 0) {
                        // Views are changed inside runOnUiThread so the change happens on the main
                        // thread, whatever thread runs the callback.
                        this@ProjectListActivity.runOnUiThread {
                            findViewById<TextView>(R.id.textViewNoProject).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.textViewNoProject).text = "目前没有项目"
                        }
                        return
                    }
                    val list = ArrayList<ListItem>()
                    for (i in 0 until jsonArray.length()) {
                        // Fill each declared field of Project from the JSON key of the same name
                        val projectJson = jsonArray.getJSONObject(i)
                        // newInstance needs a no-argument constructor on Project. Every declared
                        // field, even a private one, is then made accessible and filled.
                        val project = Project::class.java.newInstance()
                        for (field in Project::class.java.declaredFields) {
                            field.isAccessible = true
                            try {
                                var value = projectJson.get(field.name)
                                // JSON null becomes Kotlin null so that field.set stores null
                                // rather than the JSONObject.NULL sentinel. On a primitive field
                                // that set throws, and the field keeps its default.
                                if (value == JSONObject.NULL) {
                                    value = null
                                }
                                field.set(project, value)
                            } catch (e: Exception) {
                                // fields missing from the JSON are left unset
                            }
                        }
                        projects.add(project)
                        // The row label is read straight from "projectName" with getString, which
                        // throws if the key is missing, unlike the reflected fields.
                        list.add(ListItem(ContextCompat.getDrawable(this@ProjectListActivity, R.drawable.project)!!,
                                jsonArray.getJSONObject(i).getString("projectName")))
                    }
                    this@ProjectListActivity.runOnUiThread {
                        val adapter = IconTextButtonAdapter(this@ProjectListActivity, list)
                        findViewById<ListView>(R.id.listViewProject).adapter = adapter
                        adapter.setOnItemButtonClickListener(object : IconTextButtonAdapter.OnItemButtonClickListener {
                            override fun onItemButtonClick(button: Button, position: Int) {
                                Util.showStatusDialog(this@ProjectListActivity,
                                        {
                                            // The dialog's boolean maps true to 1 and false to 0.
                                            // It is sent with the id of the Project at the
                                            // button's row.
                                            controlDevice(if (it) 1 else 0, projects[position].projectId)
                                        }
                                )
                            }

                        })
                    }
                } else Util.showShortTimeMessage(this@ProjectListActivity, jsonObject.getString("errorMessage"))
            }
        })

        // currentUser must already be set, or the !! throws. Its agentId is sent as a string
        // parameter.
        val map = hashMapOf("agentId" to currentUser!!.agentId.toString())
        Util.showSpotsDialog(this@ProjectListActivity)
        service.get("Project", "GetAllProjects", map)
        findViewById<ListView>(R.id.listViewProject).setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Both "control" and "manager" open ProjectAreaActivity and pass the action on.
                // Any other value opens LookAreaActivity with only the projectId.
                if (action == "control" || action == "manager") {
                    this@ProjectListActivity.startActivity(Intent(this@ProjectListActivity, ProjectAreaActivity::class.java)
                            .putExtra("projectId", projects[id.toInt()].projectId)
                            .putExtra("action", action))
                } else {
                    this@ProjectListActivity.startActivity(Intent(this@ProjectListActivity, LookAreaActivity::class.java)
                            .putExtra("projectId", projects[id.toInt()].projectId))
                }
            }

        })
    }

    /**
     * Sends a status of 1 or 0 for projectId to the Project/Control endpoint. A submitting dialog
     * shows until the reply arrives, then a short message reports the result.
     */
    fun controlDevice(status: Int, projectId: Int) {
        val service = HttpService(object : HttpService.HttpServiceCallBack {
            override fun onError(e: Exception) {
                super.onError(e)
            }

            override fun onPost(jsonObject: JSONObject) {
                super.onPost(jsonObject)
            }

            override fun onGet(jsonObject: JSONObject) {
                super.onGet(jsonObject)
                Util.hideSpotsDialog()
                // The reply's success flag picks the message.
                Util.showShortTimeMessage(this@ProjectListActivity, if (jsonObject.getBoolean("success")) "命令成功发送" else jsonObject.getString("errorMessage"))
            }

        })

        // Both values go as strings. For example, switching on project 7 sends {projectId=7,
        // status=1}.
        val map = hashMapOf("projectId" to projectId.toString(),
                "status" to status.toString())
        Util.showSpotsDialog(this@ProjectListActivity, "正在提交……")
        service.get("Project", "Control", map)
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The home arrow enabled in onCreate closes this activity. The superclass still receives
        // the item afterwards.
        if (item!!.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }
}
