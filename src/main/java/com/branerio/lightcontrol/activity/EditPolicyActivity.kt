/*
 * Lets the user create or edit a lighting control policy made of a name and one or more time
 * periods, then submits it to the server. Each period is a PolicyFragment held in detailsFragments
 * and numbered from 1, with detailsCount always one past the last number. On submit, each period
 * is checked in order and turned into JSON by reflection, together with the policy. The result is
 * posted as an add or an edit, depending on policyId. On success the activity returns the saved
 * policy and its periods to the caller.
 */
package com.branerio.lightcontrol.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView

import com.branerio.lightcontrol.R
import com.branerio.lightcontrol.fragment.PolicyFragment
import com.branerio.lightcontrol.model.ControlPolicy
import com.branerio.lightcontrol.model.PolicyDetails
import com.branerio.lightcontrol.util.HttpService
import com.branerio.lightcontrol.util.Util
import com.branerio.lightcontrol.util.currentUser

import org.json.JSONArray
import org.json.JSONObject

class EditPolicyActivity : AppCompatActivity(),
    PolicyFragment.OnFragmentInteractionListener {

    /**
     * Null when creating a new policy; it is built at submit time in that case.
     */
    private var policy: ControlPolicy? = null
    /**
     * Next index to hand out. It starts at 1, so it stays equal to the number of periods plus one.
     */
    private var detailsCount = 1
    /**
     * Period fragments in on-screen order; position i holds the period numbered i + 1.
     */
    private val detailsFragments = ArrayList<PolicyFragment>()
    /**
     * Periods received from the caller, later replaced on submit by the periods that passed the
     * checks.
     */
    private val detailsList = ArrayList<PolicyDetails>()

    // 处理PolicyFragment发来的交互事件，uri.fragment为时段序号
    override fun onFragmentInteraction(uri: Uri) {
        // Only the "delete" path is handled; any other path is ignored.
        when (uri.path) {
            // 当监听到PolicyFragment页面的按钮被点击时执行
            "delete" -> {
                Log.e("uri", uri.toString())
                // The URI fragment is the 1-based period number, so "#2" removes
                // detailsFragments[1].
                val i = Integer.parseInt(uri.fragment!!)
                val removeFragment = detailsFragments[i - 1]
                supportFragmentManager
                    .beginTransaction()
                    .remove(removeFragment)
                    .commit()
                detailsCount--
                detailsFragments.remove(removeFragment)
                // Renumbers the remaining periods from 1. For example, after deleting period 2 of
                // 3, the old period 3 becomes period 2.
                var x = 0
                for (fragment in detailsFragments) {
                    fragment.index = ++x
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_policy)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "编辑策略"

        if (intent.extras != null) {
            // The safe cast leaves policy null if the extra is missing or of another type, and the
            // screen then acts as a new policy.
            policy = intent.extras!!["policy"] as? ControlPolicy
            detailsList.addAll(intent.extras!!["details"] as Array<PolicyDetails>)
        }

        if (savedInstanceState != null) {
            // Recreated (e.g. on rotation): the framework has restored the periods, so they are
            // tracked and numbered again instead of being added a second time.
            detailsFragments.addAll(supportFragmentManager.fragments.filterIsInstance<PolicyFragment>())
            detailsFragments.forEachIndexed { i, fragment -> fragment.index = i + 1 }
            // Keeps the counter one past the period count: with 3 restored periods it becomes 4.
            detailsCount += detailsFragments.size
        } else if (policy != null)
            showPolicy()
        else
            addFragment(false, null)

        val buttonSubmit: Button = findViewById(R.id.buttonSubmit)
        buttonSubmit.setOnClickListener {
            val policyName = findViewById<EditText>(R.id.editTextName).text.toString()
            // A name made only of spaces is rejected as well.
            if (policyName.trim() == "") {
                Util.showShortTimeMessage(this, "输入策略名称")
                return@setOnClickListener
            }
            val details = JSONArray()
            detailsList.clear()
            for (fragment in detailsFragments) {
                val detail = fragment.details!!
                Log.e("Details", detail.toString())
                // Checks run in this order: start time empty, end time empty, then equal times.
                // The first failing period stops the submit and is scrolled into view.
                when {
                    detail.onTime == "" -> {
                        Util.showShortTimeMessage(this, "输入时段" + fragment.index + "开启时间")
                        checkVisible(fragment)
                        return@setOnClickListener
                    }
                    detail.offTime == "" -> {
                        Util.showShortTimeMessage(this, "输入时段" + fragment.index + "关断时间")
                        checkVisible(fragment)
                        return@setOnClickListener
                    }
                    detail.onTime == detail.offTime -> {
                        Util.showShortTimeMessage(this, "时段" + fragment.index + "开启时间不能和关断时间相同")
                        checkVisible(fragment)
                        return@setOnClickListener
                    }
                    else -> {
                        detailsList.add(detail)
                        // 通过反射把所有字段写入JSON，无法读取的字段跳过
                        val detailObject = JSONObject()
                        for (field in PolicyDetails::class.java.declaredFields) {
                            field.isAccessible = true
                            try {
                                detailObject.put(field.name, field.get(detail))
                            } catch (e: Exception) {
                            }
                        }
                        details.put(detailObject)
                    }
                }
            }
            // 如果是新添加的，创建新的policy对象

            if (policy == null)
                policy = ControlPolicy(
                    policyName = findViewById<EditText>(R.id.editTextName).text.toString(),
                    agentId = currentUser!!.agentId
                )
            else
                policy!!.policyName = findViewById<EditText>(R.id.editTextName).text.toString()
            // The request body has the shape {"policy": {...}, "details": [...]}, with one object
            // per period in display order.
            val data = JSONObject()
            val policyObject = JSONObject()
            for (field in ControlPolicy::class.java.declaredFields) {
                field.isAccessible = true
                try {
                    policyObject.put(field.name, field.get(policy))
                } catch (e: Exception) {
                }
            }
            data.put("policy", policyObject)
            data.put("details", details)

            Log.e("Data", data.toString())

            submitPolicy(data)
        }
    }

    private fun showPolicy() {
        val name = findViewById<EditText>(R.id.editTextName)
        name.setText(policy!!.policyName)
        for (i in detailsList.indices) {
            // The first period gets showButton false, just like the single empty period added for
            // a new policy. Only later periods get the button that sends "delete".
            if (i == 0)
                addFragment(false, detailsList[i])
            else
                addFragment(true, detailsList[i])
        }
    }

    private fun submitPolicy(data: JSONObject) {
        val service = HttpService(object : HttpService.HttpServiceCallBack {
            override fun onGet(jsonObject: JSONObject) {
                super.onGet(jsonObject)
            }

            override fun onError(e: Exception) {
                super.onError(e)
            }

            override fun onPost(jsonObject: JSONObject) {
                super.onPost(jsonObject)
                Util.hideSpotsDialog()

                // On success, the server's new or existing policyId is copied to the policy and to
                // every submitted period before they are returned to the caller.
                if (jsonObject.getBoolean("success")) {
                    policy!!.policyId = jsonObject.getInt("policyId")
                    for (detail in detailsList)
                        detail.policyId = policy!!.policyId
                    setResult(
                        Activity.RESULT_OK,
                        Intent().putExtra("policy", policy).putExtra("details", detailsList.toTypedArray())
                    )
                    finish()
                } else
                    Util.showShortTimeMessage(this@EditPolicyActivity, jsonObject.getString("errorMessage"))
            }
        })
        Util.showSpotsDialog(this, "正在提交……")
        // A policyId of 0 marks a policy not yet stored on the server, so it is added. Any other
        // value is sent as an edit.
        if (policy!!.policyId == 0) {
            service.post("ControlPolicy", "AddPolicy", data)
        } else {
            service.post("ControlPolicy", "EditPolicy", data)
        }
    }

    /**
     * Scrolls the scroll view so the period's end-time field is at its top, if none of that field
     * is currently visible.
     */
    private fun checkVisible(fragment: PolicyFragment) {
        val rootBound = Rect()
        findViewById<ScrollView>(R.id.scrollView).getHitRect(rootBound)
        // getLocalVisibleRect returns false when no part of the view is on screen; it also
        // overwrites rootBound with the visible area.
        if (!fragment.editTextOffTime.getLocalVisibleRect(rootBound)) {
            val rect = Rect()
            fragment.editTextOffTime.getHitRect(rect)
            // The hit rect is in the parent's coordinates; move it into the scroll view's content.
            findViewById<ScrollView>(R.id.scrollView).offsetDescendantRectToMyCoords(fragment.editTextOffTime.parent as View, rect)
            findViewById<ScrollView>(R.id.scrollView).scrollY = rect.top
        }
    }

    private fun addFragment(showButton: Boolean, details: PolicyDetails?) {
        // The postfix increment gives the new period the current count and then raises it. With
        // two periods, the count is 3, the new period becomes period 3, and the count becomes 4.
        val policyFragment =
            PolicyFragment.newInstance(detailsCount++, showButton, details)
        detailsFragments.add(policyFragment)
        supportFragmentManager.beginTransaction()
            .add(R.id.container, policyFragment)
            .commit()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.add, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when {
            // The up arrow closes the screen without setting a result. The add action appends an
            // empty period that has its button shown.
            item!!.itemId == android.R.id.home -> finish()
            item.itemId == R.id.action_add -> addFragment(true, null)
        }
        return super.onOptionsItemSelected(item)
    }
}
