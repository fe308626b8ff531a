/*
 * Lists one device's control modules from the server and lets the user either switch a module on
 * or off or give it a policy, chosen by the "action" extra. onCreate sends the request; its
 * callback fills the shared modules list and a parallel list of ListItems in the same order, then
 * binds them to an IconTextButtonAdapter. Button taps open a status or policy dialog, and row taps
 * open the next screen for that module. controlDevice and both click handlers index into modules
 * by row, so they depend on the response having been loaded first.
 */
package com.branerio.lightcontrol.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import com.branerio.lightcontrol.R
import com.branerio.lightcontrol.adapter.IconTextButtonAdapter
import com.branerio.lightcontrol.model.ControlModule
import com.branerio.lightcontrol.model.ListItem
import com.branerio.lightcontrol.util.ControlType
import com.branerio.lightcontrol.util.HttpService
import com.branerio.lightcontrol.util.Util
import com.branerio.lightcontrol.util.applyPolicy
import com.branerio.lightcontrol.util.currentUser

import org.json.JSONObject

class ControlModuleActivity : AppCompatActivity() {

    /**
     * Filled only by the GetControlModules callback; its index matches the list row, which is how
     * clicks and controlDevice find a module.
     */
    val modules = mutableListOf<ControlModule>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_control_module)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "控制模块"
        // "control" selects control mode; any other value selects policy mode for the buttons and
        // row clicks.
        val action = intent.extras!!["action"].toString()
        val service = HttpService(object : HttpService.HttpServiceCallBack {
            override fun onGet(jsonObject: JSONObject) {
                Util.hideSpotsDialog()
                super.onGet(jsonObject)
                if (jsonObject.getBoolean("success")) {
                    val array = jsonObject.getJSONArray("controlModules")
                    // An empty array only shows the info text; the list gets no adapter, so row
                    // clicks have nothing to act on.
                    if (array.length() == 0) {
                        runOnUiThread {
                            val textViewModuleInfo = findViewById<TextView>(R.id.textViewModuleInfo)
                            textViewModuleInfo.visibility = View.VISIBLE
                            textViewModuleInfo.text = "尚未创建模块"
                        }
                    } else {
                        val items = mutableListOf<ListItem>()
                        for (i in 0 until array.length()) {
                            val moduleJson = array.getJSONObject(i)
                            // Reflection needs ControlModule to have a no-argument constructor.
                            val module = ControlModule::class.java.newInstance()
                            // Copy each declared field from the JSON key of the same name; fields without a key are left as is
                            for (field in ControlModule::class.java.declaredFields) {
                                field.isAccessible = true
                                try {
                                    var value = moduleJson.get(field.name)
                                    // JSON null arrives as JSONObject.NULL, which is mapped to
                                    // Kotlin null so nullable fields end up null rather than
                                    // holding that marker object.
                                    if (value == JSONObject.NULL) {
                                        value = null
                                    }
                                    // If the JSON value's type does not fit the field, set throws
                                    // and the catch leaves the field at its default.
                                    field.set(module, value)
                                } catch (e: Exception) {
                                }
                            }
                            modules.add(module)
                            // The last flag is true in control mode, and in policy mode only for a
                            // module whose parentPolicyId is null. For example, a module with
                            // parentPolicyId 3 gets false under action "policy" but true under
                            // "control".
                            items.add(ListItem(ContextCompat.getDrawable(this@ControlModuleActivity, R.drawable.control_module)!!,
                                    "模块 " + array.getJSONObject(i).getInt("moduleAddress"),
                                    "控制策略：" + (module.policyName ?: "无"),
                                    if (action == "control") "控制" else "策略",
                                    module.parentPolicyId == null || action == "control"))
                        }
                        // View work is posted with runOnUiThread so it runs on the UI thread
                        // whichever thread calls onGet.
                        runOnUiThread {
                            val listView = findViewById<ListView>(R.id.listViewModule)
                            val adapter = IconTextButtonAdapter(this@ControlModuleActivity, items)
                            listView.adapter = adapter
                            adapter.setOnItemButtonClickListener(object : IconTextButtonAdapter.OnItemButtonClickListener {
                                override fun onItemButtonClick(button: Button, position: Int) {
                                    if (action == "control") {
                                        // The dialog's boolean becomes status 1 for true and 0 for
                                        // false; position selects the module.
                                        Util.showStatusDialog(this@ControlModuleActivity, fok = {
                                            controlDevice(if (it) 1 else 0, position)
                                        })
                                    } else {
                                        // The subtitle is changed locally as soon as applyPolicy
                                        // is called, without waiting for its result.
                                        Util.showPolicyDialog(this@ControlModuleActivity, fok = { policyId, policyName ->
                                            applyPolicy(this@ControlModuleActivity, ControlType.Module, modules[position].moduleId, policyId)
                                            items[position].subTitle = "控制策略：$policyName"
                                            runOnUiThread {
                                                // Redraws the rows so the new subtitle appears.
                                                adapter.notifyDataSetChanged()
                                            }
                                        })
                                    }
                                }
                            })
                        }
                    }
                } else Util.showShortTimeMessage(this@ControlModuleActivity, jsonObject.getString("errorMessage"))
            }
        })
        val paras = hashMapOf<String, String>()
        // The server looks up modules by the device id passed in by the caller.
        paras["id"] = intent.extras!!["deviceId"].toString()
        // The progress dialog shown here is hidden at the start of onGet.
        Util.showSpotsDialog(this)
        service.get("ControlModule", "GetControlModules", paras)
        // The row id is used as the index into modules; the target screen depends on action.
        findViewById<ListView>(R.id.listViewModule).setOnItemClickListener { parent, view, position, id ->
            if (action == "control") {
                startActivity(Intent(this, ControlCircuitActivity::class.java)
                        .putExtra("moduleId", modules[id.toInt()].moduleId))
            } else {
                startActivity(Intent(this, CircuitPolicyActivity::class.java)
                        .putExtra("moduleId", modules[id.toInt()].moduleId))
            }
        }
    }

    /**
     * status is 1 or 0 and index is a position in modules; currentUser must be non-null, since its
     * phone is sent with the command.
     */
    fun controlDevice(status: Int, index: Int) {
        var service = HttpService(object : HttpService.HttpServiceCallBack {
            override fun onGet(jsonObject: JSONObject) {
                super.onGet(jsonObject)
                Util.hideSpotsDialog()
                // Shows either the sent confirmation or the server's errorMessage.
                Util.showShortTimeMessage(this@ControlModuleActivity, if (jsonObject.getBoolean("success")) "命令成功发送" else jsonObject.getString("errorMessage"))
            }
        })
        val paras = hashMapOf<String, String>()
        paras["id"] = modules[index].moduleId.toString()
        paras["status"] = status.toString()
        paras["mobilePhone"] = currentUser!!.mobilePhone
        Util.showSpotsDialog(this, "正在提交……")
        service.get("ControlModule", "Control", paras)
    }

    /**
     * The up arrow closes this screen; the item is still passed to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
