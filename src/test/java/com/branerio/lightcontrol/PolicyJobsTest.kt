/*
 * Tests the policy screens. These are the list under main menu row 3, with search, selection mode
 * and deletion with a report; EditPolicyActivity, which adds and edits policies with several
 * periods; the single-period CreatePolicyActivity form; and PolicyApplyActivity, which lists where
 * a policy is applied. Each check looks at both the screen and the server's policies and details
 * rows. Editors are built by hand from the intent the list asked for, because Robolectric only
 * records started activities. Their result is then handed back to the list with receiveResult.
 */
package com.branerio.lightcontrol

import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.support.v7.app.AlertDialog
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.branerio.lightcontrol.activity.CreatePolicyActivity
import com.branerio.lightcontrol.activity.EditPolicyActivity
import com.branerio.lightcontrol.activity.PolicyApplyActivity
import com.branerio.lightcontrol.model.ControlPolicy
import com.branerio.lightcontrol.util.IconEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

// A tall screen, so that every policy row (up to four lines each) is laid out
@Config(qualifiers = "h1280dp")
@RunWith(RobolectricTestRunner::class)
class PolicyJobsTest {
    /**
     * JUnit creates a new instance per test method, so startServer runs once for each test.
     */
    private val server = startServer()

    /**
     * Returns the names in the server's row order, including 节日策略, which the signed-in user's list
     * never shows.
     */
    private fun policyNames() = server.rows("policies").map { it.getString("policyName") }

    /**
     * Each detail row of the policy becomes "weekDay onTime-offTime"; for example, weekDay 6 with
     * 20:05 and 04:00 gives "6 20:05-04:00".
     */
    private fun periods(policyId: Int) = server.rows("details").filter { it.getInt("policyId") == policyId }
            .map { "${it.getInt("weekDay")} ${it.getString("onTime")}-${it.getString("offTime")}" }

    private fun titles(activity: Activity) = rows(activity, R.id.listViewPolicy).map { it[0] }

    /** Sets a time field through the time picker it opens. */
    private fun pickTime(field: EditText, hour: Int, minute: Int) {
        // The field opens a TimePickerDialog on click rather than taking typed text.
        field.performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        // The time is set on the picker before its positive button is pressed, and that button's
        // callback writes the time into the field.
        picker.updateTime(hour, minute)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun search(list: Activity, text: String) {
        val field = list.findViewById<IconEditText>(R.id.editTextSearch)
        field.setText(text)
        // x is the last pixel before the right padding; for example, width 400 and paddingRight 16
        // give 383.
        val x = (field.width - field.paddingRight - 1).toFloat()
        // The down and up events share one point and one time, so together they form a single tap.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            field.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 10f, 0))
        }
    }

    /**
     * Set by openEditor and used where a test must reach the controller, to recreate the editor or
     * cycle its lifecycle; reading it before openEditor throws.
     */
    private lateinit var editor: ActivityController<EditPolicyActivity>

    /**
     * The period rows are the container's children in order, and index 0 is 时段1.
     */
    private fun period(edit: Activity, index: Int) = edit.findViewById<LinearLayout>(R.id.container).getChildAt(index)

    /** The policy editor that the list started with [requestCode] (200 add, 201 edit), and its intent. */
    private fun openEditor(list: Activity, requestCode: Int): Pair<Intent, Activity> {
        // Takes the start that the list recorded, which Robolectric records instead of launching
        // the editor.
        val request = shadowOf(list).nextStartedActivityForResult
        assertEquals(requestCode, request.requestCode)
        // setup takes the editor through create, start and resume so that its views exist.
        editor = Robolectric.buildActivity(EditPolicyActivity::class.java, request.intent).setup()
        return request.intent to editor.get()
    }

    /** Submits the editor and hands its result back to the list, as the system does. */
    private fun submitToList(list: Activity, request: Intent, edit: Activity) {
        edit.findViewById<Button>(R.id.buttonSubmit).performClick()
        // The test treats isFinishing as the sign that the editor's post is done.
        waitUntil("posted") { edit.isFinishing }
        // The list receives the editor's result code and intent as if the editor had returned
        // normally.
        shadowOf(list).receiveResult(request, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
    }

    /**
     * A validation failure leaves the editor open, so the next step keeps filling in the same
     * form.
     */
    private fun submitExpecting(edit: Activity, message: String) {
        edit.findViewById<Button>(R.id.buttonSubmit).performClick()
        waitForToast(message)
    }

    /** Checks a row's box once selection mode has redrawn the row with it. */
    private fun checkRow(list: Activity, row: Int) {
        // The box appears only after the list has redrawn the row in selection mode.
        waitUntil("check box") { rowView(list, R.id.listViewPolicy, row).findViewById<CheckBox>(R.id.checkBox).visibility == View.VISIBLE }
        rowView(list, R.id.listViewPolicy, row).findViewById<CheckBox>(R.id.checkBox).performClick()
    }

    /** The text of the delete report dialog, once it shows. */
    private fun report() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * Reads visibility from the options menu that Robolectric keeps for the activity.
     */
    private fun menuItemVisible(activity: Activity, id: Int) = shadowOf(activity).optionsMenu.findItem(id).isVisible

    @Test
    fun policyListSearchesAndDeletesTheCheckedPolicies() {
        // Main menu row 3 opens the policy list.
        val list = openRow(signIn(), R.id.listViewMenu, 3)
        // Row 0 is the title plus a subtitle with one date line and one on/off line for each
        // period.
        assertEquals(listOf("夏季策略", "日期：周一至周日\n开机时间：19:00 关断时间：05:30 \n日期：星期六\n开机时间：19:30 关断时间：06:00 \n"),
                rows(list, R.id.listViewPolicy)[0])
        assertEquals(listOf("夏季策略", "冬季策略", "备用策略"), titles(list))
        // A search keeps only titles containing the text, and an empty search shows all three
        // again.
        search(list, "冬")
        waitUntil("filtered") { titles(list) == listOf("冬季策略") }
        search(list, "")
        waitUntil("all shown") { titles(list) == listOf("夏季策略", "冬季策略", "备用策略") }

        val listView = list.findViewById<ListView>(R.id.listViewPolicy)
        // Calling the long-click listener directly enters selection mode without checking any row.
        listView.onItemLongClickListener.onItemLongClick(listView, listView.getChildAt(0), 0, 0)
        assertEquals(listOf(false, true, true), listOf(R.id.action_add, R.id.action_remove, R.id.action_cancel).map { menuItemVisible(list, it) })
        // Only row 2, 备用策略, is checked.
        checkRow(list, 2)
        // The checked row stays checked through a redraw, and stays the one deleted while a search hides it
        search(list, "")
        // The check belongs to the item, not to the row view that last drew it.
        assertTrue(rowView(list, R.id.listViewPolicy, 2).findViewById<CheckBox>(R.id.checkBox).isChecked)
        search(list, "冬")
        waitUntil("filtered") { titles(list) == listOf("冬季策略") }
        // While the filter shows only 冬季策略, remove deletes the hidden but checked 备用策略, not the
        // visible row.
        list.onOptionsItemSelected(shadowOf(list).optionsMenu.findItem(R.id.action_remove))
        // The report has one line for each checked policy, naming the policy and its outcome.
        waitUntil("report") { report() == "策略“备用策略”已删除\n" }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("report closed") { report() == null }
        // The server still holds 节日策略, which this user's list never shows.
        assertEquals(listOf("夏季策略", "冬季策略", "节日策略"), policyNames())
        search(list, "")
        // Clearing the search shows the list without the deleted policy.
        waitUntil("list updated") { titles(list) == listOf("夏季策略", "冬季策略") }

        list.onOptionsItemSelected(shadowOf(list).optionsMenu.findItem(R.id.action_cancel))
        assertEquals(listOf(true, false, false), listOf(R.id.action_add, R.id.action_remove, R.id.action_cancel).map { menuItemVisible(list, it) })
        // Cancel hides the row boxes again.
        assertEquals(View.GONE, rowView(list, R.id.listViewPolicy, 0).findViewById<CheckBox>(R.id.checkBox).visibility)
    }

    @Test
    fun appliedPolicyIsNotDeleted() {
        val list = openRow(signIn(), R.id.listViewMenu, 3)
        val listView = list.findViewById<ListView>(R.id.listViewPolicy)
        // The result is unused; the call is made so the rows are in place before the long click.
        rows(list, R.id.listViewPolicy)
        listView.onItemLongClickListener.onItemLongClick(listView, listView.getChildAt(0), 0, 0)
        checkRow(list, 0)
        list.onOptionsItemSelected(shadowOf(list).optionsMenu.findItem(R.id.action_remove))
        // 夏季策略 is applied (玄武区 uses it), so the report says it is in use and the policy survives.
        waitUntil("report") { report() == "策略“夏季策略”正在使用，未删除\n" }
        assertEquals(listOf("夏季策略", "冬季策略", "备用策略"), titles(list))
        // All four server policies remain.
        assertEquals(4, server.rows("policies").size)
    }

    @Test
    fun newPolicyWithTwoPeriodsIsValidatedPostedAndListed() {
        val list = openRow(signIn(), R.id.listViewMenu, 3)
        rows(list, R.id.listViewPolicy)
        // Add opens the editor with request code 200.
        list.onOptionsItemSelected(RoboMenuItem(R.id.action_add))
        val (request, edit) = openEditor(list, 200)

        // Validation runs in this order: name, period 1 on time, period 1 off time, then equal
        // times. Each failure shows its own toast.
        submitExpecting(edit, "输入策略名称")
        edit.findViewById<EditText>(R.id.editTextName).setText("周末策略")
        submitExpecting(edit, "输入时段1开启时间")
        pickTime(period(edit, 0).findViewById(R.id.editTextOnTime), 18, 0)
        submitExpecting(edit, "输入时段1关断时间")
        pickTime(period(edit, 0).findViewById(R.id.editTextOffTime), 18, 0)
        submitExpecting(edit, "时段1开启时间不能和关断时间相同")
        // There are still four policies, so no failed submit reached the server.
        assertEquals(4, server.rows("policies").size)
        pickTime(period(edit, 0).findViewById(R.id.editTextOffTime), 6, 30)

        // Two adds give three periods, and deleting the middle one renumbers the last period as
        // 时段2.
        edit.onOptionsItemSelected(RoboMenuItem(R.id.action_add))
        edit.onOptionsItemSelected(RoboMenuItem(R.id.action_add))
        waitUntil("three periods") { edit.findViewById<LinearLayout>(R.id.container).childCount == 3 }
        period(edit, 1).findViewById<View>(R.id.imageButtonDelete).performClick()
        waitUntil("renumbered") { edit.findViewById<LinearLayout>(R.id.container).childCount == 2 }
        assertEquals("时段2", period(edit, 1).findViewById<TextView>(R.id.textViewTitle).text.toString())
        // Spinner index 6 is stored as weekDay 6 and shown as 星期六.
        period(edit, 1).findViewById<Spinner>(R.id.spinnerWeekDay).setSelection(6)
        pickTime(period(edit, 1).findViewById(R.id.editTextOnTime), 20, 5)
        pickTime(period(edit, 1).findViewById(R.id.editTextOffTime), 4, 0)
        // recreate replaces the activity, so the test reads editor.get() rather than the old edit,
        // and the two periods must survive.
        editor.recreate()
        assertEquals(2, editor.get().findViewById<LinearLayout>(R.id.container).childCount)
        submitToList(list, request, editor.get())
        // The new policy gets id 5, and its two periods are stored in the order they were entered.
        assertEquals(listOf("0 18:00-06:30", "6 20:05-04:00"), periods(5))
        // The new policy is appended as row 3, and weekDay 0 shows as 周一至周日.
        assertEquals(listOf("周末策略", "日期：周一至周日\n开机时间：18:00 关断时间：06:30 \n日期：星期六\n开机时间：20:05 关断时间：04:00 \n"),
                rows(list, R.id.listViewPolicy)[3])
    }

    @Test
    fun firstPolicyOfAnAgentIsListed() {
        // wangwu has no policies yet.
        val list = openRow(signIn("wangwu", "123456"), R.id.listViewMenu, 3)
        assertEquals(emptyList<String>(), titles(list))
        // With no policies, the info text shows instead of rows.
        assertEquals(View.VISIBLE, list.findViewById<TextView>(R.id.textViewInfo).visibility)
        list.onOptionsItemSelected(RoboMenuItem(R.id.action_add))
        val (request, edit) = openEditor(list, 200)
        edit.findViewById<EditText>(R.id.editTextName).setText("首个策略")
        pickTime(period(edit, 0).findViewById(R.id.editTextOnTime), 18, 0)
        pickTime(period(edit, 0).findViewById(R.id.editTextOffTime), 6, 0)
        submitToList(list, request, edit)
        assertEquals(listOf("首个策略"), titles(list))
        // After the first add, the info text is hidden again.
        assertEquals(View.GONE, list.findViewById<TextView>(R.id.textViewInfo).visibility)
    }

    @Test
    fun editedPolicyChangesOnServerAndInList() {
        val list = openRow(signIn(), R.id.listViewMenu, 3)
        // also runs rows first and then clicks row 0, so the row exists when it is clicked.
        shadowOf(list.findViewById<ListView>(R.id.listViewPolicy)).performItemClick(0.also { rows(list, R.id.listViewPolicy) })
        // Editing uses request code 201.
        val (request, edit) = openEditor(list, 201)
        assertEquals("夏季策略", edit.findViewById<EditText>(R.id.editTextName).text.toString())
        // The periods arrive after the name, so the test waits until both 夏季策略 periods are shown.
        waitUntil("periods shown") { edit.findViewById<LinearLayout>(R.id.container).childCount == 2 }
        assertEquals("19:30", period(edit, 1).findViewById<EditText>(R.id.editTextOnTime).text.toString())

        edit.findViewById<EditText>(R.id.editTextName).setText("夏季夜间策略")
        period(edit, 1).findViewById<View>(R.id.imageButtonDelete).performClick()
        pickTime(period(edit, 0).findViewById(R.id.editTextOnTime), 19, 45)
        // Runs a full stop-and-restart cycle on the same instance. edit still refers to that
        // instance, and the unsaved changes must be kept.
        editor.pause().stop().restart().start().resume()
        submitToList(list, request, edit)
        assertEquals("夏季夜间策略", server.row("policies", "policyId", 1)!!.getString("policyName"))
        // The deleted period is gone from the server, so an edit replaces the policy's periods
        // rather than adding to them.
        assertEquals(listOf("0 19:45-05:30"), periods(1))
        assertEquals(listOf("夏季夜间策略", "日期：周一至周日\n开机时间：19:45 关断时间：05:30 \n"), rows(list, R.id.listViewPolicy)[0])
    }

    @Test
    fun singlePeriodFormValidatesAddsAndEdits() {
        signIn()
        // CreatePolicyActivity edits a single period and reports errors in textViewInfo rather
        // than as toasts.
        val create = Robolectric.buildActivity(CreatePolicyActivity::class.java, Intent()).setup().get()
        val info = create.findViewById<TextView>(R.id.textViewInfo)
        val submit = create.findViewById<Button>(R.id.buttonSubmit)
        submit.performClick()
        assertEquals("输入策略名称", info.text.toString())
        create.findViewById<EditText>(R.id.editTextName).setText("路口策略")
        submit.performClick()
        assertEquals("选择开启时间", info.text.toString())
        pickTime(create.findViewById(R.id.editTextOnTime), 18, 15)
        submit.performClick()
        assertEquals("选择关断时间", info.text.toString())
        pickTime(create.findViewById(R.id.editTextOffTime), 18, 15)
        submit.performClick()
        assertEquals("开启时间和关断时间不能相同", info.text.toString())
        pickTime(create.findViewById(R.id.editTextOffTime), 5, 45)
        submit.performClick()
        waitUntil("added") { create.isFinishing }
        // A new policy comes back in the result as a ControlPolicy under "policy", carrying the
        // server's new id 5.
        assertEquals(5, (shadowOf(create).resultIntent.getSerializableExtra("policy") as ControlPolicy).policyId)
        assertEquals(listOf("0 18:15-05:45"), periods(5))

        // The third argument, 7, is what periods(4) later shows as the weekDay.
        val stored = ControlPolicy(4, "备用策略", 7, "18:30", "06:30", true, true, 1)
        // A "policy" extra puts the form into edit mode, prefilled from that policy.
        val change = Robolectric.buildActivity(CreatePolicyActivity::class.java, Intent().putExtra("policy", stored)).setup().get()
        assertEquals("18:30", change.findViewById<EditText>(R.id.editTextOnTime).text.toString())
        pickTime(change.findViewById(R.id.editTextOnTime), 17, 0)
        change.findViewById<Button>(R.id.buttonSubmit).performClick()
        waitUntil("edited") { change.isFinishing }
        // Editing keeps id 4 and replaces the policy's single period.
        assertEquals(4, (shadowOf(change).resultIntent.getSerializableExtra("policy") as ControlPolicy).policyId)
        assertEquals(listOf("7 17:00-06:30"), periods(4))
    }

    @Test
    fun policyApplicationsAreListed() {
        // Policy 4 is not applied anywhere yet.
        val none = Robolectric.buildActivity(PolicyApplyActivity::class.java, Intent().putExtra("policyId", 4)).setup().get()
        waitUntil("none text") { none.findViewById<TextView>(R.id.textViewInfo).visibility == View.VISIBLE }
        assertEquals("该策略尚未应用", none.findViewById<TextView>(R.id.textViewInfo).text.toString())

        // Policy 4 is assigned on the server to area 3 and circuit 5 before the second screen
        // loads.
        server.row("areas", "areaId", 3)!!.put("policyId", 4)
        server.row("circuits", "circuitId", 5)!!.put("policyId", 4)
        val applied = Robolectric.buildActivity(PolicyApplyActivity::class.java, Intent().putExtra("policyId", 4)).setup().get()
        // Each row holds the area, the box and a module-plus-circuit entry joined by a space. So
        // an application at area level shows "" for the box and " " for the last entry.
        assertEquals(listOf(listOf("秦淮区", "", " "), listOf("鼓楼区", "北京西路1号箱", "模块 2 北京西路南侧")), rows(applied, R.id.listViewPolicy))
    }
}
