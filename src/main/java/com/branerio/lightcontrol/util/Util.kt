/*
 * Holds UI helpers for an activity: one shared progress dialog that is reused while the same
 * context calls again, toasts posted to the UI thread, and small alert dialogs that pass the
 * user's choice to a callback. The policy picker shows the progress dialog and fetches policies
 * and their detail rows through HttpService. It fills model objects by reflection from JSON keys
 * with the same names as their fields. It then builds a list dialog on the UI thread, where each
 * row maps to a policy by index. Most helpers cast the given context to Activity, so callers
 * should pass an Activity.
 */
package com.branerio.lightcontrol.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.util.Log
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast

import com.branerio.lightcontrol.R
import com.branerio.lightcontrol.adapter.SubTitleAdapter
import com.branerio.lightcontrol.model.ControlPolicy
import com.branerio.lightcontrol.model.PolicyDetails
import com.branerio.lightcontrol.model.SubTitleItem

import dmax.dialog.SpotsDialog

import org.json.JSONObject

/**
 * The object keeps the current dialog and its context in static fields, which is what this lint
 * suppression covers.
 */
@SuppressLint("StaticFieldLeak")
object Util {
    private var spotsDialog: SpotsDialog? = null
    /**
     * Records which context the cached dialog was built for, so a call from another context builds
     * a new dialog.
     */
    private var dialogContext: Context? = null

    fun showSpotsDialog(context: Context, message: CharSequence = "正在获取数据……", cancelable: Boolean = false, cancelMessage: CharSequence? = null) {
        // Example: the first call from activity A creates a dialog; a second call from A only
        // changes the message; after hideSpotsDialog the context is null, so the next call from A
        // builds a fresh dialog.
        if (dialogContext != context) {
            spotsDialog = SpotsDialog(context, message)
            dialogContext = context
        } else {
            // The assertion holds because dialogContext becomes non-null only in the branch above,
            // right after a dialog is assigned.
            spotsDialog!!.setMessage(message)
        }
        spotsDialog!!.setCancelable(cancelable)
        if (cancelMessage != null) {
            // The listener is replaced only when a cancel message is given; otherwise a listener
            // set by an earlier call on the same dialog stays in place.
            spotsDialog!!.setOnCancelListener {
                showShortTimeMessage(context, cancelMessage)
            }
        }
        // A dialog that is already showing only gets the new message, and nothing is shown for an
        // activity that is finishing.
        if (!spotsDialog!!.isShowing && !(context as Activity).isFinishing) {
            Log.e("父Activity", context.toString())
            spotsDialog!!.show()
        }
    }

    fun hideSpotsDialog() {
        spotsDialog?.apply {
            if (isShowing) {
                dismiss()
            }
        }
        // Clearing the context forces the next showSpotsDialog call to build a new dialog, even
        // for the same activity.
        dialogContext = null
    }

    /**
     * Posting to the UI thread lets HTTP callbacks call this from their own thread.
     */
    fun showShortTimeMessage(context: Context, message: CharSequence) {
        (context as Activity).runOnUiThread {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    fun showShortTimeMessage(context: Context, resId: Int) {
        showShortTimeMessage(context, context.getString(resId))
    }

    fun showLongTimeMessage(context: Context, message: CharSequence) {
        (context as Activity).runOnUiThread {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }

    fun showLongTimeMessage(context: Context, resId: Int) {
        showLongTimeMessage(context, context.getString(resId))
    }

    /**
     * The callback gets true for on and false for off; cancel closes the dialog without calling
     * it.
     */
    fun showStatusDialog(context: Context, fok: (Boolean) -> Unit) {
        val linearLayout = LinearLayout(context)
        val radioGroup = RadioGroup(context)
        val rb_on = RadioButton(context)
        rb_on.text = "开"
        val rb_off = RadioButton(context)
        rb_off.text = "关"

        radioGroup.addView(rb_on)
        radioGroup.addView(rb_off)
        // The buttons are added before this call so the group can check them by id; "on" is the
        // default.
        radioGroup.check(rb_on.id)


        linearLayout.setPadding(25, 0, 0, 0)
        linearLayout.addView(radioGroup)

        AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage("请指定开关状态")
                .setView(linearLayout)
                .setCancelable(false)
                .setPositiveButton("确定") { _, _ -> fok.invoke(rb_on.isChecked) }
                .setNegativeButton("取消", null)
                .show()
    }

    /**
     * The callback gets the chosen policy's id and name, or 0 and "无" when the user confirms
     * clearing the policy.
     */
    fun showPolicyDialog(context: Context, fok: (Int, String) -> Unit) {
        val policies = ArrayList<ControlPolicy>()
        val details = ArrayList<PolicyDetails>()
        val subTitleItems = ArrayList<SubTitleItem>()
        val httpService = HttpService(object : HttpService.HttpServiceCallBack {
            @SuppressLint("WrongConstant")
            override fun onGet(jsonObject: JSONObject) {
                // The progress dialog is hidden before parsing starts.
                hideSpotsDialog()
                super.onGet(jsonObject)
                val jsonArray = jsonObject.getJSONArray("controlPolicies")
                val detailArray = jsonObject.getJSONArray("details")
                for (i in 0 until detailArray.length()) {
                    val detailJson = detailArray.getJSONObject(i)
                    // Needs a no-argument constructor; each declared field reads the JSON key of
                    // the same name, so a field named policyId takes detailJson's "policyId", and
                    // JSON null becomes Kotlin null.
                    val detail = PolicyDetails::class.java.newInstance()
                    for (field in PolicyDetails::class.java.declaredFields) {
                        field.isAccessible = true
                        try {
                            var value: Any? = detailJson.get(field.name)
                            if (value == JSONObject.NULL) {
                                value = null
                            }
                            field.set(detail, value)
                        } catch (e: Exception) {
                            // fields missing from the JSON or of another type are left unset
                        }
                    }
                    details.add(detail)
                }
                // Details are parsed first because createDetails filters the complete details list
                // for each policy.
                for (n in 0 until jsonArray.length()) {
                    val policyJson = jsonArray.getJSONObject(n)
                    val policy = ControlPolicy::class.java.newInstance()
                    for (field in ControlPolicy::class.java.declaredFields) {
                        field.isAccessible = true
                        try {
                            var value: Any? = policyJson.get(field.name)
                            if (value == JSONObject.NULL) {
                                value = null
                            }
                            field.set(policy, value)
                        } catch (e: Exception) {
                            // fields missing from the JSON or of another type are left unset
                        }
                    }
                    policies.add(policy)
                    // policies and subTitleItems are filled in the same order, so list rows map to
                    // policies by index.
                    subTitleItems.add(createDetails(policy, details))
                }
                // The dialog is built on the UI thread: the request thread ends after this callback.
                (context as Activity).runOnUiThread {
                    val linearLayout = LinearLayout(context)
                    val listView = ListView(context)
                    val subTitleAdapter = SubTitleAdapter(context, subTitleItems, false)
                    listView.adapter = subTitleAdapter
                    linearLayout.addView(listView)

                    val dialog = AlertDialog.Builder(context)
                            .setTitle("选择策略")
                            .setView(linearLayout)
                            .setCancelable(false)
                            .setPositiveButton("清除策略") { _, _ ->
                                AlertDialog.Builder(context)
                                        .setTitle(R.string.app_name)
                                        .setMessage("确定要清除控制策略吗？")
                                        .setCancelable(false)
                                        .setPositiveButton("是") { _, _ -> fok.invoke(0, "无") }
                                        .setNegativeButton("否", null)
                                        .show()
                            }
                            .setNegativeButton("取消", null)
                            .show()
                    // Example: on a screen 1920 px tall, the dialog height becomes (1920 *
                    // 0.8).toInt() = 1536.
                    val defaultDisplay = context.windowManager.defaultDisplay
                    val attrs = dialog.window!!.attributes
                    val point = Point()
                    defaultDisplay.getSize(point)
                    // 设置高度为屏幕的0.8
                    attrs.height = (point.y * 0.8).toInt()
                    dialog.window!!.attributes = attrs
                    // getButton is called after show(), since the button is read from the shown
                    // dialog.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED)

                    // The clicked row's id, converted to Int, is used as the index into policies.
                    listView.setOnItemClickListener { _, _, _, l ->
                        val i = l.toInt()
                        fok.invoke(policies[i].policyId, policies[i].policyName)
                        dialog.dismiss()
                    }
                }
            }
        })

        val parameter = hashMapOf<String, String>()
        // Requires a logged-in currentUser; admins also send isAll=true, while other users send
        // only their agentId.
        parameter["agentId"] = currentUser!!.agentId.toString()
        @Suppress("DEPRECATION")
        if (currentUser!!.isAdmin)
            parameter["isAll"] = "true"

        // The spinner is shown before the request and hidden at the start of onGet.
        showSpotsDialog(context)
        httpService.get("ControlPolicy", "GetControlPolicies", parameter)
    }

    /**
     * Builds a list row for one policy: two lines per matching detail row (weekday, then on and
     * off times), with the policy id as the item's last value; a policy with no details gets an
     * empty subtitle.
     */
    private fun createDetails(policy: ControlPolicy, details: List<PolicyDetails>): SubTitleItem {
        val policyDetails = details.filter { d -> d.policyId == policy.policyId }
        val builder = StringBuilder()
        for (pd in policyDetails) {
            builder.apply {
                append("日期：" + getWeekStr(pd.weekDay))
                // appendln adds the system line separator.
                appendln()
                append("开机时间：" + pd.onTime + " 关断时间：" + pd.offTime + " ")
                appendln()
            }
        }
        return SubTitleItem(policy.policyName, builder.toString(), "", policy.policyId)
    }

    @Deprecated("策略变为主子表", ReplaceWith("createDetails"))
    private fun createItem(policy: ControlPolicy): SubTitleItem {
        // Builds the row from the policy's own weekday, times and enable flags, without detail
        // rows.
        return SubTitleItem(policy.policyName + " " + getWeekStr(policy.weekDay),
                "开启时间：" + policy.onTime + " 关断时间：" + policy.offTime,
                "开启时间：" + (if (policy.onEnable) "有效" else "无效") + " 关断时间：" + (if (policy.offEnable) "有效" else "无效"))
    }

    /**
     * The callback gets the entered loop name.
     */
    fun showInputDialog(context: Context, fok: (String) -> Unit) {
        val et = EditText(context)
        et.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val linearLayout = LinearLayout(context)
        linearLayout.setPadding(25, 0, 25, 0)
        linearLayout.addView(et)
        AlertDialog.Builder(context)
                .setTitle("回路名称")
                .setMessage("输入回路名称")
                .setView(linearLayout)
                .setPositiveButton("确定") { _, _ ->
                    if (et.text.toString() == "") {
                        // Only an exactly empty string is rejected; the dialog still closes and
                        // the callback is not invoked.
                        showShortTimeMessage(context, "输入回路名称")
                    } else
                        fok.invoke(et.text.toString())
                }
                .setNegativeButton("取消", null)
                .show()
    }
}
