/*
 * Shows one module's control circuits as a list of switches and sends commands for them over HTTP.
 * onCreate requests the circuits for the moduleId extra. The response callback fills the parallel
 * lists circuits and items, then builds the adapter on the UI thread. Toggling a switch calls
 * controlDevice, tapping a row renames that circuit, and the refresh menu item re-reads every
 * switch state through readStatus.
 */
package com.branerio.lightcontrol.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.support.v4.content.ContextCompat
import com.branerio.lightcontrol.R
import com.branerio.lightcontrol.adapter.IconTextSwitchAdapter
import com.branerio.lightcontrol.model.CircuitItem
import com.branerio.lightcontrol.model.ControlCircuit
import com.branerio.lightcontrol.util.HttpService
import com.branerio.lightcontrol.util.UncaughtExceptionHandlerImpl
import com.branerio.lightcontrol.util.Util
import com.branerio.lightcontrol.util.currentUser
import kotlinx.android.synthetic.main.activity_control_circuit.*
import org.json.JSONObject
import android.support.v7.app.AppCompatActivity

class ControlCircuitActivity : AppCompatActivity() {
    /**
     * Holds the parsed models, and items holds the row data built from them in the same order, so
     * list position i always refers to circuits[i] when a request is sent.
     */
    val circuits: MutableList<ControlCircuit> = ArrayList()
    val items: MutableList<CircuitItem> = ArrayList()

    /**
     * Assigned on the UI thread only after a successful load. Rows can be clicked only once they
     * exist, so the rename callback uses it without checking.
     */
    private lateinit var adapter: IconTextSwitchAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_control_circuit)
        // Installs a process-wide handler built with this activity, replacing whatever default
        // handler was set before.
        Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionHandlerImpl(this@ControlCircuitActivity))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "控制回路"
        val httpService = HttpService(object : HttpService.HttpServiceCallBack {
            override fun onGet(jsonObject: JSONObject) {
                // The dialog is hidden before success is checked, so a failed response still
                // dismisses it, leaves the list empty and shows its error message.
                Util.hideSpotsDialog()
                super.onGet(jsonObject)
                if (jsonObject.getBoolean("success")) {
                    val arr = jsonObject.getJSONArray("controlCircuits")
                    // The range is empty when the array has no entries, so both lists stay empty
                    // and an empty adapter is still attached.
                    for (i in 0..arr.length() - 1) {
                        val json = arr.getJSONObject(i)
                        // Fill each declared field from the JSON value of the same name; missing keys are skipped
                        val circuit = ControlCircuit::class.java.newInstance()
                        for (field in ControlCircuit::class.java.declaredFields) {
                            field.isAccessible = true
                            try {
                                var value: Any? = json.get(field.name)
                                // An explicit JSON null is turned into Kotlin null before being
                                // assigned.
                                if (value == JSONObject.NULL) {
                                    value = null
                                }
                                // If the JSON value's type does not match the field's type, set
                                // throws and the empty catch leaves the field at its default.
                                field.set(circuit, value)
                            } catch (e: Exception) {
                            }
                        }
                        circuits.add(circuit)
                        items.add(CircuitItem(
                                ContextCompat.getDrawable(this@ControlCircuitActivity, R.drawable.circuit)!!,
                                if (circuit.circuitName == "无") "回路 ${circuit.circuitAddress}" else circuit.circuitName,
                                circuit.circuitStatus == 1
                        ))
                    }
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            adapter = IconTextSwitchAdapter(this@ControlCircuitActivity, items,
                                    false)
                            listViewCircuit.adapter = adapter
                            adapter.setOnItemCheckedChangeListener(object : IconTextSwitchAdapter.OnItemCheckedChangeClickListener {
                                override fun onItemCheckedChange(isChecked: Boolean, position: Int) {
                                    // The switch state becomes status 1 or 0 for the circuit at
                                    // the same position.
                                    controlDevice(if (isChecked) 1 else 0, position)
                                }
                            })
                        }
                    })
                } else Util.showShortTimeMessage(this@ControlCircuitActivity, jsonObject.getString("errorMessage"))
            }
        })
        intent.extras!!.apply {
            // A missing moduleId extra becomes the string "null" through toString, and that string
            // is sent as the id.
            hashMapOf("id" to get("moduleId").toString()).let {
                Util.showSpotsDialog(this@ControlCircuitActivity)
                httpService.get("ControlCircuit", "GetControlCircuits", it)
            }
        }
        listViewCircuit.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The dialog's lambda receives the entered text as it, which is sent as the new
                // name.
                Util.showInputDialog(this@ControlCircuitActivity, {
                    HttpService(object : HttpService.HttpServiceCallBack {
                        override fun onGet(jsonObject: JSONObject) {
                            super.onGet(jsonObject)
                            val circuitItem = items[id.toInt()]
                            // The label takes the name returned in the server's response, not the
                            // text that was typed.
                            circuitItem.text = jsonObject.getString("name")
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    adapter.notifyDataSetChanged()
                                }
                            })
                        }

                    }).get("ControlCircuit", "ChangeName",
                            hashMapOf("id" to circuits[id.toInt()].circuitId.toString(), "name" to it))
                })
            }
        })
    }

    /**
     * Shows a spinner before sending, and the callback hides it and reports success or the
     * server's error message. index must be valid in circuits, and currentUser must be set or the
     * !! throws.
     */
    fun controlDevice(status: Int, index: Int) {
        val httpService = HttpService(object : HttpService.HttpServiceCallBack {
            override fun onGet(jsonObject: JSONObject) {
                super.onGet(jsonObject)
                Util.hideSpotsDialog()
                Util.showShortTimeMessage(this@ControlCircuitActivity, if (jsonObject.getBoolean("success")) "命令成功发送" else jsonObject.getString("errorMessage"))
            }

        })
        val params = hashMapOf("id" to circuits[index].circuitId.toString(), "status" to status.toString(), "mobilePhone" to currentUser!!.mobilePhone)
        Util.showSpotsDialog(this, "正在提交……")
        httpService.get("ControlCircuit", "Control", params)
    }

    /**
     * Refreshes the switch states only, matching the response to the loaded rows by order. The
     * response is assumed to have the same count and order as items, and extra entries would
     * overflow items[i].
     */
    private fun readStatus() {
        val httpService = HttpService(object : HttpService.HttpServiceCallBack {
            override fun onGet(jsonObject: JSONObject) {
                super.onGet(jsonObject)
                Util.hideSpotsDialog()
                val jArray = jsonObject.getJSONArray("controlCircuits")
                for (i in 0 until jArray.length()) {
                    val status = jArray.getJSONObject(i).getInt("circuitStatus")
                    items[i].status = status == 1
                }
                runOnUiThread(object : Runnable {
                    override fun run() {
                        // No adapter yet while the list has not loaded
                        if (::adapter.isInitialized) adapter.notifyDataSetChanged()
                    }
                })
            }

        })
        // This request uses the module id rather than a circuit id, so one call returns the status
        // of every circuit.
        val params = hashMapOf("id" to intent.extras!!.get("moduleId").toString(), "mobilePhone" to currentUser!!.mobilePhone)
        Util.showSpotsDialog(this, "正在提交……")
        httpService.get("ControlModule", "ReadStatus", params)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.action_refresh -> readStatus()
            // Closes the screen when the action bar's up arrow is pressed. The item is still
            // passed to super afterwards.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
