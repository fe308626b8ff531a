/*
 * Lets the user create a control policy, or edit one passed in through the "policy" intent extra,
 * and sends it to the server. onCreate reads the extra, fills the form through showPolicy and
 * wires the two time fields and the submit button. submit validates the form, builds a
 * ControlPolicy, copies its declared fields into JSON by reflection and posts it as Add when no
 * policy was passed in, or as Edit otherwise. On a successful response the policy, now carrying
 * the server's policyId, is handed back as a RESULT_OK result and the activity closes.
 */
package com.branerio.lightcontrol.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import com.branerio.lightcontrol.R
import com.branerio.lightcontrol.model.ControlPolicy
import com.branerio.lightcontrol.util.HttpService
import com.branerio.lightcontrol.util.Util
import com.branerio.lightcontrol.util.currentUser
import com.branerio.lightcontrol.util.formatNumber
import java.io.Serializable
import java.util.Calendar
import org.json.JSONObject

class CreatePolicyActivity : AppCompatActivity() {
    /**
     * Null means create mode; non-null means edit mode. submit chooses between the Add and Edit
     * requests on this value.
     */
    private var currentPolicy: ControlPolicy? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_policy)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "编辑策略"

        if (intent.extras != null) {
            // The as? cast leaves currentPolicy null when the extra is missing or is not a
            // ControlPolicy, so the screen then acts as a create form.
            currentPolicy = intent.extras!!["policy"] as? ControlPolicy
        }

        // Spinner position doubles as the stored weekDay value: 0 is the "all days" entry and 1 to
        // 7 run Monday to Sunday, so showPolicy and submit both use the position directly.
        val weekDay = listOf("全部", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日")
        findViewById<Spinner>(R.id.spinnerWeekDay).adapter =
                ArrayAdapter(this, android.R.layout.simple_list_item_1, weekDay)

        // Must run after the spinner adapter is set, otherwise setSelection(policy.weekDay) would
        // have no items to select.
        showPolicy()

        findViewById<EditText>(R.id.editTextOnTime).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                showTimePicker(findViewById<EditText>(R.id.editTextOnTime))
            }
        })

        findViewById<EditText>(R.id.editTextOffTime).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                showTimePicker(findViewById<EditText>(R.id.editTextOffTime))
            }
        })

        findViewById<Button>(R.id.buttonSubmit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                submit()
            }
        })
    }

    private fun showPolicy() {
        // In create mode the form is left empty.
        if (currentPolicy == null) return
        val policy = this.currentPolicy!!
        findViewById<EditText>(R.id.editTextName).setText(policy.policyName)
        findViewById<Spinner>(R.id.spinnerWeekDay).setSelection(policy.weekDay)
        findViewById<EditText>(R.id.editTextOnTime).setText(policy.onTime)
        findViewById<EditText>(R.id.editTextOffTime).setText(policy.offTime)
        findViewById<CheckBox>(R.id.checkBoxOnEnable).isChecked = policy.onEnable
        findViewById<CheckBox>(R.id.checkBoxOffEnable).isChecked = policy.offEnable
    }

    private fun submit() {
        // Checks run in order and stop at the first failure, showing its message in textViewInfo
        // and sending nothing.
        if (findViewById<EditText>(R.id.editTextName).text.toString() == "") {
            findViewById<TextView>(R.id.textViewInfo).text = "输入策略名称"
            return
        }
        if (findViewById<EditText>(R.id.editTextOnTime).text.toString() == "") {
            findViewById<TextView>(R.id.textViewInfo).text = "选择开启时间"
            return
        }
        if (findViewById<EditText>(R.id.editTextOffTime).text.toString() == "") {
            findViewById<TextView>(R.id.textViewInfo).text = "选择关断时间"
            return
        }

        // The times are compared as text, so "08:00" against "08:00" is rejected.
        if (findViewById<EditText>(R.id.editTextOnTime).text.toString() ==
                findViewById<EditText>(R.id.editTextOffTime).text.toString()) {
            findViewById<TextView>(R.id.textViewInfo).text = "开启时间和关断时间不能相同"
            return
        }

        // Clears any earlier validation message before the request starts.
        findViewById<TextView>(R.id.textViewInfo).text = ""

        val policyName = findViewById<EditText>(R.id.editTextName).text.toString()
        val weekDay = findViewById<Spinner>(R.id.spinnerWeekDay).selectedItemPosition
        val onTime = findViewById<EditText>(R.id.editTextOnTime).text.toString()
        val offTime = findViewById<EditText>(R.id.editTextOffTime).text.toString()
        val onEnable = findViewById<CheckBox>(R.id.checkBoxOnEnable).isChecked
        val offEnable = findViewById<CheckBox>(R.id.checkBoxOffEnable).isChecked

        // A new policy starts with id 0; the Add response supplies the real policyId in onPost.
        val policy = ControlPolicy(0, policyName, weekDay,
                onTime, offTime, onEnable, offEnable, currentUser!!.agentId)

        val httpServiceCallBack = object : HttpService.HttpServiceCallBack {
            override fun onPost(jsonObject: JSONObject) {
                super.onPost(jsonObject)
                Util.hideSpotsDialog()
                // On success the caller receives the policy with the server's policyId through the
                // "policy" result extra.
                if (jsonObject.getBoolean("success")) {
                    policy.policyId = jsonObject.getInt("policyId")
                    setResult(Activity.RESULT_OK, Intent().putExtra("policy", policy as Serializable))
                    finish()
                } else
                    runOnUiThread {
                        findViewById<TextView>(R.id.textViewInfo).text = jsonObject.getString("errorMessage")
                    }
            }
        }

        val httpService = HttpService(httpServiceCallBack)

        // Util.hideSpotsDialog is called in onPost for both success and failure.
        Util.showSpotsDialog(this, "正在提交……")

        if (this.currentPolicy == null) {
            // Serialize every declared field of the policy into the request body
            val jsonObject = JSONObject()
            // Each declared field of ControlPolicy becomes a JSON key of the same name; a field
            // whose get or put throws is skipped without notice.
            for (field in ControlPolicy::class.java.declaredFields) {
                field.isAccessible = true
                try {
                    jsonObject.put(field.name, field.get(policy))
                } catch (e: Exception) {
                }
            }
            httpService.post("ControlPolicy", "Add", jsonObject)
        } else {
            // An edit keeps the existing policy's id and agentId instead of 0 and the current
            // user's agentId.
            policy.policyId = this.currentPolicy!!.policyId
            policy.agentId = this.currentPolicy!!.agentId
            // Serialize every declared field of the policy into the request body
            val jsonObject = JSONObject()
            for (field in ControlPolicy::class.java.declaredFields) {
                field.isAccessible = true
                try {
                    jsonObject.put(field.name, field.get(policy))
                } catch (e: Exception) {
                }
            }
            httpService.post("ControlPolicy", "Edit", jsonObject)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showTimePicker(editText: EditText) {
        var calendar: Calendar
        var hour: Int
        var minute: Int
        // An empty field opens the picker at the current time; otherwise the text is split on ':'
        // to reuse its value, e.g. "07:30" gives hour 7 and minute 30.
        if (editText.text.toString().isEmpty()) {
            calendar = Calendar.getInstance()
            hour = calendar.get(Calendar.HOUR_OF_DAY)
            minute = calendar.get(Calendar.MINUTE)
        } else {
            val list = editText.text.toString().split(":")
            hour = list[0].toInt()
            minute = list[1].toInt()
        }

        // The final true sets 24-hour mode, which matches the hour range 0 to 23 that the split
        // parse expects.
        val dialog = TimePickerDialog(this, object : TimePickerDialog.OnTimeSetListener {
            override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minuteOfHour: Int) {
                // Writes the chosen time as formatNumber(hour), a colon, then
                // formatNumber(minute), the shape the split above reads back.
                editText.setText("${formatNumber(hourOfDay)}:${formatNumber(minuteOfHour)}")
            }
        }, hour, minute, true)
        dialog.show()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The action bar up arrow closes the screen without setting a result.
        if (item!!.itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
