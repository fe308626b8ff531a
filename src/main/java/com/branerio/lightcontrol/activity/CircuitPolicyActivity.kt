/*
 * Loads the control circuits of one module from the server, lists them, and lets the user set a
 * policy or rename each circuit. onCreate sends a GetControlCircuits request. Its callback turns
 * each JSON entry into a ControlCircuit in the local list and a row in items, appending both in
 * the same order so that one index addresses both. Only after the loop does it create the adapter
 * and attach the policy button handler. The rename handler on row clicks also uses these shared
 * lists and the adapter.
 */
package com.branerio.lightcontrol.activity

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import com.branerio.lightcontrol.R
import com.branerio.lightcontrol.adapter.IconTextButtonAdapter
import com.branerio.lightcontrol.model.ControlCircuit
import com.branerio.lightcontrol.model.ListItem
import com.branerio.lightcontrol.util.ControlType
import com.branerio.lightcontrol.util.HttpService
import com.branerio.lightcontrol.util.Util
import com.branerio.lightcontrol.util.applyPolicy
import org.json.JSONArray
import org.json.JSONObject

class CircuitPolicyActivity:AppCompatActivity(){
    /**
     * Row models shown by the adapter, kept index-aligned with the parsed circuits; the dialogs
     * change a row's text or subtitle in place and then call notifyDataSetChanged.
     */
    val items: MutableList<ListItem> = ArrayList()
    private lateinit var adapter: IconTextButtonAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_circuit_policy)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle("控制回路")

        // Parsed circuits, parallel to items; both click handlers capture it to look up circuitId
        // by row index.
        val list:MutableList<ControlCircuit> = ArrayList()

        val httpService = HttpService(object :HttpService.HttpServiceCallBack{
            override fun onGet(jsonObject: JSONObject) {
                // The loading dialog is hidden before success is checked, so it closes on both the
                // success and the error branch.
                Util.hideSpotsDialog()
                super.onGet(jsonObject)
                if(jsonObject.getBoolean("success")){
                    val array:JSONArray = jsonObject.getJSONArray("controlCircuits")
                    for(i in 0 until array.length()){
                        val circuitJson = array.getJSONObject(i)
                        // Fill each declared field from the JSON key of the same name; missing keys are skipped
                        val controlCircuit = ControlCircuit::class.java.newInstance()
                        for (field in ControlCircuit::class.java.declaredFields) {
                            field.isAccessible = true
                            try {
                                // JSONObject.NULL is turned into null so the field gets a real
                                // null rather than the sentinel object; a value of the wrong type
                                // makes field.set throw, the exception is swallowed, and the field
                                // keeps its default.
                                var value: Any? = circuitJson.get(field.name)
                                if (value == JSONObject.NULL) {
                                    value = null
                                }
                                field.set(controlCircuit, value)
                            } catch (e: Exception) {
                            }
                        }
                        list.add(controlCircuit)
                        // A circuit named "无" gets a title built from its address, e.g. address 3
                        // gives "回路 3"; a null policyName shows as "无". The last argument is
                        // whether parentPolicyId is null.
                        items.add(
                            ListItem(
                                ContextCompat.getDrawable(this@CircuitPolicyActivity, R.drawable.circuit)!!,
                                if(controlCircuit.circuitName=="无"){
                                    "回路 ${controlCircuit.circuitAddress}"
                                }else{
                                    controlCircuit.circuitName
                                },
                                "控制策略：${controlCircuit.policyName?: "无"}",
                                "策略",
                                controlCircuit.parentPolicyId == null
                            )
                        )
                    }
                    // The adapter is created once, after every row has been appended, and the view
                    // work is posted to the UI thread.
                    runOnUiThread {
                        adapter = IconTextButtonAdapter(
                            this@CircuitPolicyActivity,
                            items,
                            false
                        )

                        val listView = findViewById<ListView>(R.id.listViewCircuit)
                        listView.adapter = adapter

                        adapter.setOnItemButtonClickListener(object :IconTextButtonAdapter.OnItemButtonClickListener{
                            override fun onItemButtonClick(button: Button, position: Int) {
                                // position indexes both list and items. After a policy is picked,
                                // the subtitle is updated at once from the chosen name; no result
                                // from applyPolicy is checked here.
                                Util.showPolicyDialog(this@CircuitPolicyActivity) { policyId, policyName ->
                                    applyPolicy(
                                        this@CircuitPolicyActivity,
                                        ControlType.Circuit,
                                        list[position].circuitId,
                                        policyId
                                    )
                                    items[position].subTitle = "控制策略：$policyName"
                                    runOnUiThread { adapter.notifyDataSetChanged() }
                                }
                            }
                        })
                    }
                } else Util.showShortTimeMessage(this@CircuitPolicyActivity, jsonObject.getString("errorMessage"))
            }
        })

        // The module id comes from the launching intent's extras; the !! throws if the activity
        // was started without extras.
        val params = hashMapOf("id" to intent.extras!!["moduleId"].toString())
        Util.showSpotsDialog(this)
        // The request goes out after the spinner is shown; the response callback hides it.
        httpService.get("ControlCircuit","GetControlCircuits",params)

        findViewById<ListView>(R.id.listViewCircuit).setOnItemClickListener(object :AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // id is used as the index into items and list, so this relies on the adapter
                // reporting an item id equal to its position.
                Util.showInputDialog(this@CircuitPolicyActivity) { name ->
                    val httpService = HttpService(object : HttpService.HttpServiceCallBack {
                        override fun onGet(jsonObject: JSONObject) {
                            super.onGet(jsonObject)
                            // The row shows the name returned by the server, not the typed input.
                            items[id.toInt()].text = jsonObject.getString("name")
                            runOnUiThread { adapter.notifyDataSetChanged() }
                        }

                    })

                    httpService.get(
                        "ControlCircuit",
                        "ChangeName",
                        hashMapOf(
                            "id" to list[id.toInt()].circuitId.toString(),
                            "name" to name
                        )
                    )
                }
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The up arrow enabled in onCreate closes the activity; the item is still passed to super.
        if(item!!.itemId==android.R.id.home){
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
