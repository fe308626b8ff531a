/*
 * Robolectric tests drive the app from its launcher screen against a fresh in-memory LightServer
 * on 127.0.0.1. They cover the startup update check and download, sign-in with remembered
 * credentials, the main-menu rows and the About screen. Each test calls startServer first, because
 * that sets the URL system properties the app reads before launch. The TestSupport helpers
 * (launch, loginForm, signIn, next, waitUntil) keep stepping the main looper, since the app's HTTP
 * replies arrive on other threads.
 */
package com.branerio.lightcontrol

import android.app.AlertDialog
import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import com.branerio.lightcontrol.activity.AboutActivity
import com.branerio.lightcontrol.activity.PolicyListActivity
import com.branerio.lightcontrol.activity.ProjectListActivity
import com.branerio.lightcontrol.util.getUpdateFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    @Test
    fun newerVersionIsDownloadedAndRefusedWhenNotSignedLikeTheApp() {
        val server = startServer()
        // This must be set before launch, because the update check runs at startup; "1.0.1" is
        // newer than the installed "1.0" that aboutShowsVersionAndChangeLog expects.
        server.data.getJSONObject("version").put("versionName", "1.0.1")
        val activity = launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE).get()

        // The payload is 51 bytes × 2048 = 104448 bytes, and 104448 / 1048576 ≈ 0.0996, so the
        // expected text reads 0.10MB; changing server.updateFile changes this string.
        val message = "检查到版本已经更新，请下载(0.10MB)更新后再使用。"
        // The dialog appears only after the update reply comes back on another thread, so it is
        // polled rather than read at once.
        waitUntil("update dialog") { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).message == message } == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // The downloaded file is not an Android package, so it cannot carry the app's signature.
        waitForToast("更新失败：安装包签名不一致")
        // By now the latest dialog is the download dialog, whose view is a ProgressBar; a value
        // equal to the full byte count shows the whole file arrived before it was refused.
        val progress = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as ProgressBar
        assertEquals(server.updateFile.size, progress.progress)
        assertFalse(getUpdateFile().exists())
        // After the refusal, startup goes on to enable the login form.
        waitUntil("login form") { shadowOf(activity.findViewById<Button>(R.id.buttonLogin)).onClickListener != null }
    }

    @Test
    fun signInChecksThePasswordAndKeepsTheUser() {
        startServer()
        val form = loginForm()
        form.findViewById<EditText>(R.id.editTextUserName).setText("zhangsan")
        form.findViewById<EditText>(R.id.editTextPassword).setText("wrong")
        form.findViewById<Button>(R.id.buttonLogin).performClick()
        waitForToast("用户名或密码错误")
        // A failed login must start no screen.
        assertEquals(null, shadowOf(form).nextStartedActivity)

        signIn("zhangsan", "123456")
        // The stored agentId comes from the signed-in user's record; it is 1 for zhangsan in the
        // server's seed data.
        val saved = RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE)
        assertEquals(1, saved.getInt("agentId", 0))
        val again = loginForm()
        assertEquals("zhangsan", again.findViewById<EditText>(R.id.editTextUserName).text.toString())
        assertEquals("123456", again.findViewById<EditText>(R.id.editTextPassword).text.toString())
        assertTrue(again.findViewById<Button>(R.id.buttonLogin).isEnabled)
        // This lets the second launch's request threads end, and their replies run, before the
        // test returns.
        waitForRequests()
    }

    @Test
    fun mainMenuRowsOpenTheirScreens() {
        startServer()
        val menu = signIn()
        val list = menu.findViewById<ListView>(R.id.listViewMenu)
        assertEquals(listOf("路灯监控", "地图监控", "路灯管理", "策略管理", "关于"), shownTexts(list))
        // The three monitoring rows open the same screen and differ only in the "action" extra;
        // rows without that extra give null from getStringExtra.
        val expected = listOf(ProjectListActivity::class.java to "control", ProjectListActivity::class.java to "map",
                ProjectListActivity::class.java to "manager", PolicyListActivity::class.java to null, AboutActivity::class.java to null)
        // nextStartedActivity removes the intent it returns, so each pass sees only the intent its
        // own click started.
        expected.forEachIndexed { row, (screen, action) ->
            shadowOf(list).performItemClick(row)
            val intent = shadowOf(menu).nextStartedActivity
            assertEquals(screen.name, intent.component!!.className)
            assertEquals(action, intent.getStringExtra("action"))
        }
    }

    @Test
    fun aboutShowsVersionAndChangeLog() {
        startServer()
        val menu = signIn()
        // Row 4 is "关于", the last label checked in mainMenuRowsOpenTheirScreens.
        shadowOf(menu.findViewById<ListView>(R.id.listViewMenu)).performItemClick(4)
        val about = next(menu)
        assertEquals("程序版本：1.0", about.findViewById<TextView>(R.id.textViewVersion).text.toString())
        val changeLog = about.assets.open("update.txt").reader().readText().trim()
        // The label only has to begin with the trimmed change-log asset, so any text the screen
        // adds after it still passes.
        assertTrue(about.findViewById<TextView>(R.id.textViewUpdate).text.toString().startsWith(changeLog))
    }
}
