/*
 * Loads control policies from the server, shows one row per policy in a searchable list, and lets
 * the user delete checked rows or open EditPolicyActivity to add or edit one. The GET reply fills
 * policies and policyDetails by reflection, then builds one SubTitleItem per policy into items,
 * and filterItems, the list the adapter shows, starts as a copy of it. Search rebuilds filterItems
 * from items. Delete replies and add or edit results change all four lists by policyId and then
 * notify the adapter. The adapter is only assigned in the GET callback, so search, delete and
 * cancel need that reply to have arrived first.
 */
package com.branerio.lightcontrol.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ListView
import android.widget.TextView

import com.branerio.lightcontrol.R
import com.branerio.lightcontrol.adapter.SubTitleAdapter
import com.branerio.lightcontrol.model.ControlPolicy
import com.branerio.lightcontrol.model.PolicyDetails
import com.branerio.lightcontrol.model.SubTitleItem
import com.branerio.lightcontrol.util.HttpService
import com.branerio.lightcontrol.util.IconEditText
import com.branerio.lightcontrol.util.REQUEST_CODE_ADD_POLICY
import com.branerio.lightcontrol.util.REQUEST_CODE_EDIT_POLICY
import com.branerio.lightcontrol.util.UncaughtExceptionHandlerImpl
import com.branerio.lightcontrol.util.Util
import com.branerio.lightcontrol.util.currentUser
import com.branerio.lightcontrol.util.getWeekStr

import java.io.Serializable

import org.json.JSONArray
import org.json.JSONObject

class PolicyListActivity : AppCompatActivity() {
    /**
     * One entry per policy, in server order, with added policies appended; rows are matched to it
     * by policyId.
     */
    internal val policies = mutableListOf<ControlPolicy>()
    /**
     * Flat list of the details of every policy, grouped only by each detail's policyId;
     * createDetails filters it, so a policy's details must be added before its row is built.
     */
    internal val policyDetails = mutableListOf<PolicyDetails>()
    /**
     * Every row in the same order as policies; it is the source that search filters.
     */
    internal val items = mutableListOf<SubTitleItem>()
    /**
     * The rows the adapter shows: either all of items or those whose title matches the search,
     * holding the same SubTitleItem objects as items.
     */
    internal val filterItems = mutableListOf<SubTitleItem>()
    internal lateinit var adapter: SubTitleAdapter
    private var editPolicyId = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_policy_list)
        // This sets the process-wide default handler, so each onCreate replaces it with one bound
        // to this activity.
        Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionHandlerImpl(this@PolicyListActivity))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "控制策略"

        // The list filling and the adapter creation run inside the callback, and only view access
        // is posted with runOnUiThread.
        val getData = object : HttpService.HttpServiceCallBack {
            override fun onGet(jsonObject: JSONObject) {
                Util.hideSpotsDialog()
                super.onGet(jsonObject)
                // getJSONArray throws if the reply has no "controlPolicies" key, which ends the
                // callback before the adapter is assigned.
                val array = jsonObject.getJSONArray("controlPolicies")
                // An empty policy list also reveals the info text. The adapter is created either
                // way, so a policy added to an empty list can be shown.
                if (array.length() == 0) {
                    runOnUiThread {
                        val textView = findViewById<TextView>(R.id.textViewInfo)
                        textView.visibility = View.VISIBLE
                    }
                } else {
                    // "details" is only read when at least one policy came back.
                    val detailArray = jsonObject.getJSONArray("details")
                    for (i in 0..detailArray.length() - 1) {
                        val json = detailArray.getJSONObject(i)
                        // Copy each JSON value into the field of the same name; JSON nulls become null
                        val item = PolicyDetails::class.java.newInstance()
                        // A missing key or a value that field.set rejects is swallowed, leaving
                        // that field as newInstance set it.
                        for (field in PolicyDetails::class.java.declaredFields) {
                            field.isAccessible = true
                            try {
                                var value: Any? = json.get(field.name)
                                if (value == JSONObject.NULL) {
                                    value = null
                                }
                                field.set(item, value)
                            } catch (e: Exception) {
                            }
                        }
                        policyDetails.add(item)
                    }
                    // Details were loaded above first so that createDetails finds them for each
                    // policy here.
                    for (i in 0..array.length() - 1) {
                        val json = array.getJSONObject(i)
                        val item = ControlPolicy::class.java.newInstance()
                        for (field in ControlPolicy::class.java.declaredFields) {
                            field.isAccessible = true
                            try {
                                var value: Any? = json.get(field.name)
                                if (value == JSONObject.NULL) {
                                    value = null
                                }
                                field.set(item, value)
                            } catch (e: Exception) {
                            }
                        }
                        policies.add(item)
                        items.add(createDetails(item))
                    }
                    filterItems.addAll(items)
                }
                // The adapter is built on the callback's thread; only binding it to the ListView
                // is posted to the UI thread.
                adapter = SubTitleAdapter(this@PolicyListActivity, filterItems)
                runOnUiThread {
                    val listView = findViewById<ListView>(R.id.listViewPolicy)
                    listView.adapter = adapter
                }
            }
        }
        val httpService = HttpService(getData)
        // The request is scoped to the current user's agentId, and admins also send isAll=true.
        val parameters = hashMapOf<String, String>("agentId" to currentUser!!.agentId.toString())
        if (currentUser!!.isAdmin) {
            parameters.put("isAll", "true")
        }

        // The spinner is hidden at the start of onGet.
        Util.showSpotsDialog(this@PolicyListActivity)
        httpService.get("ControlPolicy", "GetControlPolicies", parameters)

        val listView = findViewById<ListView>(R.id.listViewPolicy)
        // The clicked row is taken from filterItems, which may be filtered, and the policy and its
        // details are then found by policyId. REQUEST_CODE_EDIT_POLICY marks an edit result.
        listView.setOnItemClickListener { _, _, _, l ->
            startActivityForResult(Intent(this@PolicyListActivity, EditPolicyActivity::class.java)
                    .putExtra("policy", policies.find { it.policyId == filterItems[l.toInt()].id } as Serializable?)
                    .putExtra("details", policyDetails.filter { it.policyId == filterItems[l.toInt()].id }.toTypedArray() as Serializable), REQUEST_CODE_EDIT_POLICY)
        }

        // A long press enters selection mode (add hidden, remove and cancel shown, checkboxes on)
        // and returns true so the press is consumed. It uses the menu items, so the options menu
        // must already be created.
        listView.setOnItemLongClickListener { _, _, _, _ ->
            menuAdd.isVisible = false
            menuRemove.isVisible = true
            menuCancel.isVisible = true
            adapter.showCheckBox = true
            true
        }

        val iconEditText = findViewById<IconEditText>(R.id.editTextSearch)
        // The search button hides the keyboard and rebuilds filterItems from items. Matching is a
        // case-sensitive substring test on the title: with the text "1", a row titled "A1" stays
        // and "AB" goes. Empty text restores every row.
        iconEditText.setOnButtonClickListener { editText ->
            val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(editText.windowToken, 0)
            filterItems.clear()
            if (editText.text.toString().length == 0) {
                filterItems.addAll(items)
            } else {
                filterItems.addAll(items.filter { it.title.contains(findViewById<IconEditText>(R.id.editTextSearch).text.toString()) })
            }
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Builds a single-line row from the policy's own weekDay, on/off times and enable flags, with
     * policyId as the row id.
     */
    @Deprecated(message = "策略已变为主子表", replaceWith = ReplaceWith("create"))
    private fun createItem(item: ControlPolicy): SubTitleItem {
        return SubTitleItem(item.policyName + " " + getWeekStr(item.weekDay),
                "开启时间：${item.onTime} 关断时间：${item.offTime}",
                "开启时间：${if (item.onEnable) "有效" else "无效"} 关断时间：${if (item.offEnable) "有效" else "无效"}",
                item.policyId)
    }

    /**
     * The title is the policy name and the row id its policyId. The subtitle has two lines per
     * detail: the day from getWeekStr, then the on and off times. A policy with two details gives
     * four lines, and one with none gives an empty subtitle.
     */
    internal fun createDetails(item: ControlPolicy): SubTitleItem {
        val itemDetails = policyDetails.filter { it.policyId == item.policyId }
        val sb = StringBuilder()
        for (i in itemDetails) {
            sb.append("日期：" + getWeekStr(i.weekDay))
            sb.appendln()
            sb.append("开机时间：${i.onTime} 关断时间：${i.offTime} ")
            sb.appendln()
        }
        return SubTitleItem(item.policyName,
                sb.toString(),
                "",
                item.policyId)
    }

    /**
     * Sends every checked policy to the DeleteBatch endpoint. The reply lists the ids actually
     * removed in "removed" and any messages in "result".
     */
    private fun deletePolicy() {
        val httpService = HttpService(object : HttpService.HttpServiceCallBack {
            override fun onPost(jsonObject: JSONObject) {
                super.onPost(jsonObject)
                // The reply arrives on the request thread, so the dialog and the lists bound to the
                // adapter are handled on the UI thread.
                runOnUiThread {
                    if (jsonObject.getBoolean("success")) {
                        val removed = jsonObject.getJSONArray("removed")
                        for (i in 0 until removed.length()) {
                            val pid = removed.getInt(i)
                            // Only ids the server lists in "removed" are dropped, from all four lists.
                            // A policy hidden by the current search is not in filterItems.
                            val p = policies.indexOfFirst { it.policyId == pid }
                            policies.removeAt(p)
                            policyDetails.removeAll(policyDetails.filter { it.policyId == pid })
                            filterItems.removeAll { it.id == pid }
                            items.removeAt(items.indexOfFirst { it.id == pid })
                        }

                        // Messages are joined one per line. Any text is shown in a dialog, and an
                        // empty result gives a short toast instead.
                        val array = jsonObject.getJSONArray("result")
                        val sb = StringBuilder()
                        for (i in 0 until array.length()) {
                            sb.append(array.getString(i))
                            sb.appendln()
                        }
                        if (sb.length != 0)
                            AlertDialog.Builder(this@PolicyListActivity)
                                    .setTitle("删除完成")
                                    .setMessage(sb.toString())
                                    .setPositiveButton("确定", null)
                                    .show()
                        else
                            Util.showShortTimeMessage(this@PolicyListActivity, "删除成功")

                        // The selection is cleared, but checkbox mode stays on until cancel is
                        // chosen.
                        adapter.clearSelected()
                    } else {
                        // On failure no list is changed and the server's errorMessage is shown.
                        Util.showShortTimeMessage(this@PolicyListActivity, jsonObject.getString("errorMessage"))
                    }
                }
            }
        })
        Util.showSpotsDialog(this@PolicyListActivity, "正在删除……")
        val policiesToDelete = JSONArray()
        // Each selected id is the policyId of a checked row; that policy is sent whole.
        for (i in adapter.selectedItemIds) {
            val policy = policies.first { it.policyId == i }
            // Serialize every declared field of the policy under its own name
            val json = JSONObject()
            for (field in ControlPolicy::class.java.declaredFields) {
                field.isAccessible = true
                try {
                    json.put(field.name, field.get(policy))
                } catch (e: Exception) {
                }
            }
            policiesToDelete.put(json)
        }
        // The body is the JSON array text, one object per checked policy.
        httpService.post("ControlPolicy", "DeleteBatch", policiesToDelete.toString())
    }

    /**
     * Assigned in onCreateOptionsMenu and toggled to switch between normal mode and selection
     * mode.
     */
    private lateinit var menuRemove: MenuItem
    private lateinit var menuCancel: MenuItem
    private lateinit var menuAdd: MenuItem
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.add, menu)
        // The menu comes from R.menu.add, and its three actions are kept so the long-click
        // listener and cancel can show or hide them.
        menuRemove = menu!!.findItem(R.id.action_remove)
        menuCancel = menu.findItem(R.id.action_cancel)
        menuAdd = menu.findItem(R.id.action_add)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.action_add -> {
                startActivityForResult(Intent(this@PolicyListActivity, EditPolicyActivity::class.java), REQUEST_CODE_ADD_POLICY)
            }
            R.id.action_remove -> {
                deletePolicy()
            }
            // Cancel returns to normal mode: add shown, remove and cancel hidden, checkboxes off
            // and the selection cleared.
            R.id.action_cancel -> {
                menuRemove.isVisible = false
                menuCancel.isVisible = false
                menuAdd.isVisible = true
                adapter.showCheckBox = false
                adapter.clearSelected()
            }
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // REQUEST_CODE_ADD_POLICY is an add and REQUEST_CODE_EDIT_POLICY an edit. A null data leaves every list unchanged.
        when (requestCode) {
            REQUEST_CODE_ADD_POLICY -> {
                if (data != null) {
                    // resultCode is not checked; an add result must carry a ControlPolicy under
                    // "policy" and a PolicyDetails array under "details". The details go in before
                    // createDetails builds the row.
                    val policy = data.extras!!.get("policy") as ControlPolicy
                    policies.add(policy)
                    val details = data.extras!!.get("details") as Array<PolicyDetails>
                    policyDetails.addAll(details)
                    val item = createDetails(policy)
                    items.add(item)
                    filterItems.add(item)
                    adapter.notifyDataSetChanged()
                    // Hides the info text that the empty-list case made visible.
                    findViewById<TextView>(R.id.textViewInfo).visibility = View.GONE
                }
            }
            REQUEST_CODE_EDIT_POLICY -> {
                if (data != null) {
                    val policy = data.extras!!.get("policy") as ControlPolicy
                    val details = data.extras!!.get("details") as Array<PolicyDetails>
                    // The policy's old details are dropped whole and replaced, so the rebuilt row
                    // shows only the returned set.
                    policyDetails.removeAll(policyDetails.filter { it.policyId == policy.policyId })
                    policyDetails.addAll(details)
                    val item = createDetails(policy)
                    // Each list is updated at the index of the matching id, so the row keeps its
                    // position in the list.
                    policies[policies.indexOfFirst { it.policyId == policy.policyId }] = policy
                    items[items.indexOfFirst { it.id == policy.policyId }] = item
                    filterItems[filterItems.indexOfFirst { it.id == policy.policyId }] = item
                    adapter.notifyDataSetChanged()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
