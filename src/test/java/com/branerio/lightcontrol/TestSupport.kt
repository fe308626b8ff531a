package com.branerio.lightcontrol

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.branerio.lightcontrol.activity.MainMenuActivity
import com.branerio.lightcontrol.util.HttpService
import lightserver.LightServer
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Runs the main looper until [condition] holds; the app's HTTP replies arrive on other threads. */
fun waitUntil(what: String = "condition", timeoutMs: Long = 8000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

/** Waits until every request thread of the app has ended, then runs what their replies posted. */
fun waitForRequests() {
    waitUntil("request threads to end") { Thread.getAllStackTraces().keys.none { t -> t.stackTrace.any { it.className.startsWith(HttpService::class.java.name) } } }
    shadowOf(Looper.getMainLooper()).idle()
}

fun waitForToast(text: String) = waitUntil("toast $text") { ShadowToast.showedToast(text) }

/** The launcher activity as the manifest names it, started with the given permissions granted. */
fun launch(vararg permissions: String): ActivityController<Activity> {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(*permissions)
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
    val info = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(info.name) as Class<Activity>
    return Robolectric.buildActivity(type, intent.setClassName(app, info.name)).setup()
}

/** Every text shown on the screen, in layout order (check boxes and switches aside). */
fun shownTexts(view: View): List<String> = when {
    view.visibility != View.VISIBLE || view is android.widget.CompoundButton -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}

private var server: LightServer? = null

/** A new stand-in server with its seed data; the app's address settings point at it. */
fun startServer(): LightServer {
    server?.stop()
    val started = LightServer().start()
    server = started
    System.setProperty("lightcontrol.server.url", "http://127.0.0.1:${started.port}/api/")
    System.setProperty("lightcontrol.download.url", "http://127.0.0.1:${started.port}/app/")
    return started
}

/** The login form of the launcher, once its update check has run. */
fun loginForm(): Activity {
    val activity = launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE).get()
    waitUntil("login form") { shadowOf(activity.findViewById<Button>(R.id.buttonLogin)).onClickListener != null }
    return activity
}

/** The screen [from] starts next, created as the system would create it. */
fun next(from: Activity): Activity {
    var intent: Intent? = null
    waitUntil("next screen") { intent = shadowOf(from).nextStartedActivity; intent != null }
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent!!.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** Signs in through the login form and returns the main menu it opens. */
fun signIn(userId: String = "zhangsan", password: String = "123456", form: Activity = loginForm()): Activity {
    form.findViewById<EditText>(R.id.editTextUserName).setText(userId)
    form.findViewById<EditText>(R.id.editTextPassword).setText(password)
    form.findViewById<Button>(R.id.buttonLogin).performClick()
    val menu = next(form)
    assertEquals(MainMenuActivity::class.java, menu.javaClass)
    return menu
}

/** The rows of a list once the server's reply has filled it, each as the texts it shows. */
fun rows(activity: Activity, listId: Int): List<List<String>> {
    val list = activity.findViewById<ListView>(listId)
    waitUntil("list rows ${list.adapter?.count} ${list.childCount} ${list.height}") { list.adapter != null && list.childCount == list.adapter.count }
    return (0 until list.childCount).map { shownTexts(list.getChildAt(it)) }
}

fun openRow(activity: Activity, listId: Int, row: Int): Activity {
    rows(activity, listId)
    shadowOf(activity.findViewById<ListView>(listId)).performItemClick(row)
    return next(activity)
}

fun rowView(activity: Activity, listId: Int, row: Int): View {
    rows(activity, listId)
    return activity.findViewById<ListView>(listId).getChildAt(row)
}

/** Answers the on/off dialog (Util.showStatusDialog). */
fun answerStatusDialog(on: Boolean) {
    val dialog = ShadowAlertDialog.getLatestAlertDialog()
    val group = (shadowOf(dialog).view as LinearLayout).getChildAt(0) as RadioGroup
    (group.getChildAt(if (on) 0 else 1) as RadioButton).performClick()
    dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
}

/** The policy dialog (Util.showPolicyDialog) once its policies have arrived. */
fun policyDialog(): android.app.AlertDialog {
    waitUntil("policy dialog") { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).title == "选择策略" } == true }
    return ShadowAlertDialog.getLatestAlertDialog()
}

fun policyList(dialog: android.app.AlertDialog) = (shadowOf(dialog).view as LinearLayout).getChildAt(0) as ListView
