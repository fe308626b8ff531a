/*
 * Lists the places a control policy has been applied to, fetched from the server for the policy id
 * passed in the launching intent. onCreate builds an HttpService whose callback does the work,
 * then shows a progress dialog and sends the request. onGet hides the dialog, maps each JSON entry
 * onto a PolicyApply by reflection and turns it into a list row. View changes are posted with
 * runOnUiThread so they run on the main thread, whichever thread delivers onGet.
 */
package com.branerio.lightcontrol.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.branerio.lightcontrol.R
import com.branerio.lightcontrol.adapter.SubTitleAdapter
import com.branerio.lightcontrol.model.PolicyApply
import com.branerio.lightcontrol.model.SubTitleItem
import com.branerio.lightcontrol.util.HttpService
import com.branerio.lightcontrol.util.Util
import org.json.JSONObject

class PolicyApplyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_policy_apply)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "策略应用"

        val service = HttpService(object : HttpService.HttpServiceCallBack {
            override fun onGet(jsonObject: JSONObject) {
                super.onGet(jsonObject)
                Util.hideSpotsDialog()
                val jsonArray = jsonObject.getJSONArray("policyApplies")
                // An empty result shows the info text instead of a list and returns before any
                // adapter is set. The dialog has already been hidden above, so it closes on both
                // paths.
                if (jsonArray.length() == 0) {
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            val textViewInfo: TextView = findViewById(R.id.textViewInfo)
                            textViewInfo.visibility = View.VISIBLE
                        }
                    })
                    return
                }
                val list = mutableListOf<SubTitleItem>()
                for (i in 0..(jsonArray.length() - 1)) {
                    val json = jsonArray.getJSONObject(i)
                    // Each declared field of PolicyApply is filled from the JSON key of the same
                    // name, which needs a no-argument constructor. JSON null is turned into Kotlin
                    // null before the field is set.
                    val entity: PolicyApply = PolicyApply::class.java.newInstance()
                    for (field in PolicyApply::class.java.declaredFields) {
                        field.isAccessible = true
                        try {
                            var value: Any? = json.get(field.name)
                            if (value == JSONObject.NULL) {
                                value = null
                            }
                            field.set(entity, value)
                        } catch (e: Exception) {
                            // Fields missing from the JSON or of a mismatching type keep their default
                        }
                    }
                    // A null module or circuit name becomes an empty string. For example,
                    // moduleName null with circuitName "C1" gives the subtitle " C1", with a
                    // leading space.
                    val item = SubTitleItem(entity.areaName, entity.boxName, (entity.moduleName
                            ?: "") + " " + (entity.circuitName ?: ""))
                    list.add(item)
                }
                val adapter = SubTitleAdapter(this@PolicyApplyActivity, list, false)
                runOnUiThread(object : Runnable {
                    override fun run() {
                        val listViewPolicy: ListView = findViewById(R.id.listViewPolicy)
                        listViewPolicy.adapter = adapter
                    }
                })
            }
        })

        // The !! throws if the activity was started without extras. If policyId is absent, the
        // text "null" is sent, because toString is called on a nullable value.
        val bundle: Bundle = intent.extras!!
        val parameters = hashMapOf<String, String>("policyId" to bundle.get("policyId").toString())
        // The dialog is shown before the request and is hidden only inside onGet.
        Util.showSpotsDialog(this@PolicyApplyActivity)
        service.get("ControlPolicy", "GetApplyFor", parameters)

    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item!!.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
