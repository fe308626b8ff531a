/*
 * Drives the project, area, box, module and circuit screens of a signed-in user. It compares what
 * their lists show, and what their buttons, switches and dialogs send, with rows read back from
 * the server's data. Main menu row 0 opens these screens in control mode, where row buttons read
 * 控制 and lead to an on/off dialog. Row 2 opens them in policy mode, where buttons read 策略 and lead
 * to the policy dialog. After each action the tests wait for a toast or a condition, because
 * results only show up later.
 */
package com.branerio.lightcontrol

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import com.branerio.lightcontrol.activity.ControlCircuitActivity
import com.branerio.lightcontrol.model.SubTitleItem
import lightserver.LightServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ManageJobsTest {
    /**
     * JUnit creates a new instance for every test method, so startServer runs once for each test.
     */
    private val server = startServer()

    /**
     * The !! throws when no circuit has that id. In the checks below, circuitStatus is 0 for off
     * and 1 for on.
     */
    private fun status(circuitId: Int) = server.row("circuits", "circuitId", circuitId)!!.getInt("circuitStatus")

    /**
     * A missing key and a JSON null both become the text "null", since opt gives null or
     * JSONObject.NULL and toString turns either into "null". A set policy prints as its id, for
     * example "2".
     */
    private fun policyOf(table: String, key: String, id: Any) = server.row(table, key, id)!!.opt("policyId").toString()

    /** Main menu row 0 (control) or 2 (manager), then the project 南京路灯工程. */
    private fun areas(menuRow: Int) = openRow(openRow(signIn(), R.id.listViewMenu, menuRow), R.id.listViewProject, 0)

    /**
     * In control mode this click opens the on/off dialog; in policy mode it opens the policy
     * dialog.
     */
    private fun pressRowButton(activity: Activity, listId: Int, row: Int) =
            rowView(activity, listId, row).findViewById<Button>(R.id.buttonItem).performClick()

    private fun info(activity: Activity, id: Int): String {
        val view = activity.findViewById<TextView>(id)
        // The empty-list message shows only after the screen's load finishes, so the text is read
        // only once the view is visible.
        waitUntil("info text") { view.visibility == View.VISIBLE }
        return view.text.toString()
    }

    /** Chooses a policy by name in the policy dialog, after checking that it lists every period. */
    private fun choosePolicy(name: String) {
        val list = policyList(policyDialog())
        val items = (0 until list.adapter.count).map { list.adapter.getItem(it) as SubTitleItem }
        assertEquals(listOf("夏季策略", "冬季策略", "备用策略"), items.map { it.title })
        // The first policy's subtitle holds one date line and one on/off line for each period, and
        // here it has two periods.
        assertEquals("日期：周一至周日\n开机时间：19:00 关断时间：05:30 \n日期：星期六\n开机时间：19:30 关断时间：06:00 \n", items[0].subTitle)
        // The row index follows the dialog's order, so 冬季策略 is clicked at row 1.
        shadowOf(list).performItemClick(items.indexOfFirst { it.title == name })
    }

    private fun rename(activity: Activity, listId: Int, row: Int, name: String) {
        // A row click opens a dialog whose custom view is a LinearLayout, with the name field as
        // its first child.
        shadowOf(activity.findViewById<android.widget.ListView>(listId)).performItemClick(row)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        ((shadowOf(dialog).view as LinearLayout).getChildAt(0) as EditText).setText(name)
        // The positive button submits the name whether or not it is empty, and the screen's own
        // check decides what follows.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun projectCommandReachesAllItsCircuits() {
        val projects = openRow(signIn(), R.id.listViewMenu, 0)
        assertEquals(listOf(listOf("南京路灯工程", "控制"), listOf("苏州路灯工程", "控制")), rows(projects, R.id.listViewProject))
        // Row 0 is 南京路灯工程, and its button sends one command for the whole project.
        pressRowButton(projects, R.id.listViewProject, 0)
        answerStatusDialog(on = false)
        waitForToast("命令成功发送")
        // Circuits 1 to 6 end up off while circuit 7 keeps 1, so the command changed only the
        // first six.
        assertEquals(listOf(0, 0, 0, 0, 0, 0, 1), (1..7).map { status(it) })
    }

    @Test
    fun areasListWithPoliciesAndTakeCommands() {
        val projects = openRow(signIn(), R.id.listViewMenu, 0)
        // The second project has no areas, so its screen shows the 尚未创建区域 message instead of rows.
        assertEquals("尚未创建区域", info(openRow(projects, R.id.listViewProject, 1), R.id.textViewInfo))
        val areas = openRow(projects, R.id.listViewProject, 0)
        // Each row reads title, policy subtitle and button text, and only 玄武区 has a policy.
        assertEquals(listOf(listOf("玄武区", "控制策略：夏季策略", "控制"), listOf("鼓楼区", "控制策略：无", "控制"),
                listOf("秦淮区", "控制策略：无", "控制")), rows(areas, R.id.listViewArea))
        pressRowButton(areas, R.id.listViewArea, 1)
        answerStatusDialog(on = true)
        waitForToast("命令成功发送")
        // After 鼓楼区 is switched on, circuits 4 to 6 read 1. Circuit 2 was already on (see
        // circuitsSwitchRefreshAndRename), and circuits 1 and 3 stay off.
        assertEquals(listOf(0, 1, 0, 1, 1, 1), (1..6).map { status(it) })
    }

    @Test
    fun areaPolicyIsAppliedAndCleared() {
        val areas = areas(2)
        // In policy mode the same row's button reads 策略.
        assertEquals(listOf("鼓楼区", "控制策略：无", "策略"), rows(areas, R.id.listViewArea)[1])
        pressRowButton(areas, R.id.listViewArea, 1)
        choosePolicy("冬季策略")
        // Both the row text and the stored policyId must change, and 冬季策略 is policy 2.
        waitUntil("policy applied") { rows(areas, R.id.listViewArea)[1][1] == "控制策略：冬季策略" && policyOf("areas", "areaId", 2) == "2" }

        // Kept so that the wait below can tell when pressing the button has opened a new policy
        // dialog, rather than finding the old one.
        val previous = ShadowAlertDialog.getLatestAlertDialog()
        pressRowButton(areas, R.id.listViewArea, 1)
        waitUntil("new policy dialog") { ShadowAlertDialog.getLatestAlertDialog() !== previous }
        // For an area that already has a policy, the positive button asks whether to clear it.
        policyDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("confirmation") { ShadowAlertDialog.getLatestAlertDialog().let { it.isShowing && shadowOf(it).message == "确定要清除控制策略吗？" } }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A cleared area's policyId prints as "null" through policyOf.
        waitUntil("policy cleared") { rows(areas, R.id.listViewArea)[1][1] == "控制策略：无" && policyOf("areas", "areaId", 2) == "null" }
    }

    @Test
    fun boxesShowTheirStateAndTakeCommands() {
        val areas = areas(0)
        // The third area has no boxes, so only the 尚未创建控制箱 message shows.
        assertEquals("尚未创建控制箱", info(openRow(areas, R.id.listViewArea, 2), R.id.textViewBoxInfo))
        val boxes = openRow(areas, R.id.listViewArea, 0)
        assertEquals(listOf(listOf("中山路1号箱", "控制策略：夏季策略", "控制"), listOf("中山路2号箱", "控制策略：夏季策略", "控制")),
                rows(boxes, R.id.listViewBox))
        // createdFromResId names the drawable each row icon was made from: control_box for the
        // first box and box_offline for the second.
        val icons = (0..1).map { shadowOf(rowView(boxes, R.id.listViewBox, it).findViewById<ImageView>(R.id.imageViewIcon).drawable as BitmapDrawable).createdFromResId }
        assertEquals(listOf(R.drawable.control_box, R.drawable.box_offline), icons)
        pressRowButton(boxes, R.id.listViewBox, 0)
        answerStatusDialog(on = true)
        waitForToast("命令成功发送")
        // Switching the first box on turns circuits 1 to 3 on and leaves circuit 4 off.
        assertEquals(listOf(1, 1, 1, 0), (1..4).map { status(it) })
    }

    @Test
    fun boxPolicyIsAppliedUnlessInherited() {
        val areas = areas(2)
        // Under 玄武区, which has its own policy, the box rows carry no button entry, so inherited
        // boxes cannot be given a policy here.
        assertEquals(listOf(listOf("中山路1号箱", "控制策略：夏季策略"), listOf("中山路2号箱", "控制策略：夏季策略")),
                rows(openRow(areas, R.id.listViewArea, 0), R.id.listViewBox))
        val boxes = openRow(areas, R.id.listViewArea, 1)
        pressRowButton(boxes, R.id.listViewBox, 0)
        choosePolicy("备用策略")
        // The box is keyed by deviceId BOX003 rather than a number, and 备用策略 is stored as policy
        // 4.
        waitUntil("policy applied") { rows(boxes, R.id.listViewBox)[0][1] == "控制策略：备用策略" && policyOf("boxes", "deviceId", "BOX003") == "4" }
    }

    @Test
    fun modulesListAndTakeCommands() {
        val areas = areas(0)
        val boxes = openRow(areas, R.id.listViewArea, 0)
        // The second box has no modules.
        assertEquals("尚未创建模块", info(openRow(boxes, R.id.listViewBox, 1), R.id.textViewModuleInfo))
        val modules = openRow(boxes, R.id.listViewBox, 0)
        assertEquals(listOf(listOf("模块 1", "控制策略：夏季策略", "控制"), listOf("模块 2", "控制策略：夏季策略", "控制")),
                rows(modules, R.id.listViewModule))
        pressRowButton(modules, R.id.listViewModule, 1)
        answerStatusDialog(on = true)
        waitForToast("命令成功发送")
        // Switching module 2 on turns circuits 2 and 3 on, while circuit 1 stays off.
        assertEquals(listOf(0, 1, 1), (1..3).map { status(it) })
    }

    @Test
    fun modulePolicyIsAppliedUnlessInherited() {
        val areas = areas(2)
        val inherited = openRow(openRow(areas, R.id.listViewArea, 0), R.id.listViewBox, 0)
        // A module under 玄武区 shows the inherited 夏季策略 and has no button.
        assertEquals(listOf("模块 1", "控制策略：夏季策略"), rows(inherited, R.id.listViewModule)[0])
        val modules = openRow(openRow(areas, R.id.listViewArea, 1), R.id.listViewBox, 0)
        // Under 鼓楼区, module 1 has its own 冬季策略 and module 2 has none, and both offer the 策略
        // button.
        assertEquals(listOf(listOf("模块 1", "控制策略：冬季策略", "策略"), listOf("模块 2", "控制策略：无", "策略")),
                rows(modules, R.id.listViewModule))
        pressRowButton(modules, R.id.listViewModule, 1)
        choosePolicy("夏季策略")
        // Module 2 here is moduleId 4, and 夏季策略 is policy 1.
        waitUntil("policy applied") { rows(modules, R.id.listViewModule)[1][1] == "控制策略：夏季策略" && policyOf("modules", "moduleId", 4) == "1" }
    }

    @Test
    fun circuitsSwitchRefreshAndRename() {
        // Opens the circuits of the first module of the first box of 玄武区, in control mode.
        val circuits = openRow(openRow(openRow(areas(0), R.id.listViewArea, 0), R.id.listViewBox, 0), R.id.listViewModule, 0)
        assertEquals(listOf("主路东侧", "回路 2"), rows(circuits, R.id.listViewCircuit).map { it[0] })
        val switches = (0..1).map { rowView(circuits, R.id.listViewCircuit, it).findViewById<Switch>(R.id.switchStatus) }
        // The switch states mirror the stored statuses: circuit 1 is off and circuit 2 is on.
        assertEquals(listOf(false, true), switches.map { it.isChecked })

        // A user click on the switch sends the command, which sets circuit 1 to 1.
        switches[0].performClick()
        waitForToast("命令成功发送")
        assertEquals(1, status(1))

        // The server's data is changed directly, so the refresh has a new status to show.
        server.row("circuits", "circuitId", 2)!!.put("circuitStatus", 0)
        // Cleared so the check below proves that reloading the switches sent no command. A switch
        // whose listener fired while being rebound would toast 命令成功发送 again.
        ShadowToast.reset()
        circuits.onOptionsItemSelected(RoboMenuItem(R.id.action_refresh))
        waitUntil("statuses read") { !rowView(circuits, R.id.listViewCircuit, 1).findViewById<Switch>(R.id.switchStatus).isChecked }
        assertEquals(listOf(true, false), (0..1).map { rowView(circuits, R.id.listViewCircuit, it).findViewById<Switch>(R.id.switchStatus).isChecked })
        assertFalse(ShadowToast.showedToast("命令成功发送"))
        // The server keeps the user's command for circuit 1 and the direct edit for circuit 2.
        assertEquals(listOf(1, 0), (1..2).map { status(it) })

        rename(circuits, R.id.listViewCircuit, 1, "主路西侧")
        waitUntil("renamed") { rows(circuits, R.id.listViewCircuit)[1][0] == "主路西侧" }
        assertEquals("主路西侧", server.row("circuits", "circuitId", 2)!!.getString("circuitName"))
        // An empty name is refused with a toast, and the stored name stays as it was.
        rename(circuits, R.id.listViewCircuit, 0, "")
        waitForToast("输入回路名称")
        assertEquals("主路东侧", server.row("circuits", "circuitId", 1)!!.getString("circuitName"))
    }

    @Test
    fun circuitRefreshAfterAFailedLoadKeepsTheScreen() {
        // Signs in while the server address still works.
        signIn()
        val closedPort = ServerSocket(0).use { it.localPort }
        // This is a free port that was closed at once, so the screen's first load cannot connect.
        System.setProperty("lightcontrol.server.url", "http://127.0.0.1:$closedPort/api/")
        // Started directly for module 5 instead of through the lists.
        val circuits = Robolectric.buildActivity(ControlCircuitActivity::class.java, Intent().putExtra("moduleId", 5)).setup().get()
        // The failed load must settle before the address is restored, or it might reach the
        // working server.
        waitForRequests()
        System.setProperty("lightcontrol.server.url", "http://127.0.0.1:${server.port}/api/")
        // Index 6 is the seventh circuit row, removed before the refresh.
        server.data.getJSONArray("circuits").remove(6)
        circuits.onOptionsItemSelected(RoboMenuItem(R.id.action_refresh))
        waitForRequests()
        // The list still has no adapter after the refresh.
        assertEquals(null, circuits.findViewById<ListView>(R.id.listViewCircuit).adapter)
    }

    @Test
    fun circuitPoliciesApplyAndRename() {
        val modules = openRow(openRow(areas(2), R.id.listViewArea, 1), R.id.listViewBox, 0)
        // Module 1 under 鼓楼区 has its own policy, so its only circuit shows 冬季策略 and no button.
        assertEquals(listOf(listOf("北京西路北侧", "控制策略：冬季策略")), rows(openRow(modules, R.id.listViewModule, 0), R.id.listViewCircuit))
        val circuits = openRow(modules, R.id.listViewModule, 1)
        assertEquals(listOf(listOf("北京西路南侧", "控制策略：无", "策略"), listOf("回路 2", "控制策略：无", "策略")),
                rows(circuits, R.id.listViewCircuit))
        pressRowButton(circuits, R.id.listViewCircuit, 1)
        choosePolicy("冬季策略")
        // Circuit 6 receives policy 2.
        waitUntil("policy applied") { rows(circuits, R.id.listViewCircuit)[1][1] == "控制策略：冬季策略" && policyOf("circuits", "circuitId", 6) == "2" }
        rename(circuits, R.id.listViewCircuit, 0, "南侧辅路")
        // Renaming also works in policy mode; circuit 5 is the first row.
        waitUntil("renamed") { rows(circuits, R.id.listViewCircuit)[0][0] == "南侧辅路" && server.row("circuits", "circuitId", 5)!!.getString("circuitName") == "南侧辅路" }
    }
}
