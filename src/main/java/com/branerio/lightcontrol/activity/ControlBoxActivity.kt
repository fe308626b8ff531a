/*
 * Lists the control boxes of one area, fetched from the server, and lets the user either switch a
 * box or assign it a policy, depending on the "action" extra in the launching intent. onCreate
 * starts a GetControlBoxes request, and its callback turns each JSON entry into a ControlBox by
 * reflection. Each box goes into boxes, and a matching ListItem row goes into the list shown by
 * the adapter. Because boxes and the rows are filled in the same loop, a row position is also the
 * index of its box. Switching goes through controlDevice, which sends a Control request carrying
 * that box's deviceId.
 */
package com.branerio.lightcontrol.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.branerio.lightcontrol.R
import com.branerio.lightcontrol.adapter.IconTextButtonAdapter
import com.branerio.lightcontrol.model.ControlBox
import com.branerio.lightcontrol.model.ListItem
import com.branerio.lightcontrol.util.ControlType
import com.branerio.lightcontrol.util.HttpService
import com.branerio.lightcontrol.util.Util
import com.branerio.lightcontrol.util.applyPolicy
import com.branerio.lightcontrol.util.currentUser
import org.json.JSONObject

class ControlBoxActivity : AppCompatActivity() {

    /**
     * Filled in server order by the request callback; each box is added at the same index as the
     * row built for it.
     */
    val boxes: MutableList<ControlBox> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_control_box)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "控制箱"

        // Read as a string; "control" makes every row's button switch the box, and any other value
        // makes it assign a policy.
        val action = "${intent.extras!!.get("action")}"

        val service = HttpService(object:HttpService.HttpServiceCallBack{
            override fun onGet(jsonObject: JSONObject) {
                // Hidden first so the progress dialog disappears on every outcome, including an
                // empty list or a failed request.
                Util.hideSpotsDialog()

                super.onGet(jsonObject)
                if(jsonObject.getBoolean("success")){
                    val jsonArray = jsonObject.getJSONArray("controlBoxes")
                    // With no boxes the info text is shown and the callback returns before any
                    // adapter is set, so the list stays empty.
                    if(jsonArray.length() == 0){
                        runOnUiThread {
                            findViewById<TextView>(R.id.textViewBoxInfo).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.textViewBoxInfo).text = "尚未创建控制箱"
                        }
                        return
                    }

                    val items = ArrayList<ListItem>()
                    for(i in 0..jsonArray.length() - 1){
                        // Fill the box's declared fields from the JSON keys of the same name
                        val json = jsonArray.getJSONObject(i)
                        // Reflection needs ControlBox to have a no-argument constructor; fields
                        // are then set one by one.
                        val controlBox = ControlBox::class.java.newInstance()
                        for(field in ControlBox::class.java.declaredFields){
                            field.isAccessible = true
                            try {
                                var value: Any? = json.get(field.name)
                                // A JSON null arrives as the JSONObject.NULL sentinel, which
                                // cannot be stored in a typed field, so it becomes Kotlin null.
                                if(value == JSONObject.NULL){
                                    value = null
                                }
                                // If the key is missing or the value's type does not match the
                                // field, the exception is swallowed and the field keeps its
                                // constructed value.
                                field.set(controlBox, value)
                            } catch (e: Exception) {
                            }
                        }
                        boxes.add(controlBox)

                        val icon = ContextCompat.getDrawable(this@ControlBoxActivity, if(controlBox.onLine) R.drawable.control_box else R.drawable.box_offline)!!
                        // The last argument is true when the box has no parentPolicyId or the
                        // screen is in control mode; a box with parentPolicyId 3 in policy mode
                        // gets false.
                        items.add(ListItem(icon,
                                controlBox.deviceName,
                                "控制策略：${controlBox.policyName ?: "无"}",
                                if(action == "control") "控制" else "策略",
                                controlBox.parentPolicyId == null || action == "control"))
                    }

                    runOnUiThread{
                        val adapter = IconTextButtonAdapter(this@ControlBoxActivity, items)
                        val listView = findViewById<ListView>(R.id.listViewBox)
                        listView.adapter = adapter
                        adapter.setOnItemButtonClickListener(object : IconTextButtonAdapter.OnItemButtonClickListener{
                            override fun onItemButtonClick(button: Button, position: Int) {
                                if(action == "control"){
                                    // The dialog's boolean becomes status 1 for true and 0 for
                                    // false, passed with the row position.
                                    Util.showStatusDialog(this@ControlBoxActivity, {controlDevice(if(it) 1 else 0, position)})
                                }
                                else{
                                    Util.showPolicyDialog(this@ControlBoxActivity) { id, name ->
                                        applyPolicy(this@ControlBoxActivity,
                                                ControlType.Box,
                                                boxes[position].deviceId,
                                                id)
                                        // The row's subtitle takes the chosen policy name, and the
                                        // adapter is notified on the UI thread so the list
                                        // redraws.
                                        items[position].subTitle = "控制策略：" + name

                                        runOnUiThread { adapter.notifyDataSetChanged() }
                                    }
                                }
                            }
                        })
                    }
                } else Util.showShortTimeMessage(this@ControlBoxActivity, jsonObject.getString("errorMessage"))
            }
        })

        val map = HashMap<String, String>()
        // The area id from the extras is sent as a string under the key "id".
        map.put("id", "${intent.extras!!.get("areaId")}")

        Util.showSpotsDialog(this)
        service.get("ControlBox", "GetControlBoxes", map)

        /*选中相应的控制箱*/
        findViewById<ListView>(R.id.listViewBox).onItemClickListener = object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Opens the module screen for the clicked box, passing its deviceId and the same
                // action on.
                startActivity(Intent(this@ControlBoxActivity, ControlModuleActivity::class.java)
                .putExtra("deviceId", boxes[id.toInt()].deviceId)
                .putExtra("action", action))
            }
        }
    }

    /**
     * status is 1 or 0 from the status dialog; index is a row position into boxes. currentUser
     * must be set, or the !! below throws.
     */
    fun controlDevice(status: Int, index: Int){
        val service = HttpService(object: HttpService.HttpServiceCallBack{
            override fun onGet(jsonObject: JSONObject) {
                super.onGet(jsonObject)
                Util.hideSpotsDialog()
                Util.showShortTimeMessage(this@ControlBoxActivity, if (jsonObject.getBoolean("success")) "命令成功发送" else jsonObject.getString("errorMessage"))
            }
        })

        val map = HashMap<String, String>()
        map.put("id", boxes[index].deviceId.toString())
        map.put("status", status.toString())
        map.put("mobilePhone", currentUser!!.mobilePhone)

        Util.showSpotsDialog(this, "正在提交……")
        service.get("ControlBox", "Control", map)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar's up arrow closes this screen.
        if(item!!.itemId == android.R.id.home){
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
