/*
 * Gathers app-wide helpers: request codes, the current user in a top-level variable, MD5 hashing,
 * display and time formatting, policy submission and update-file lookup. saveUser writes the user
 * into the private "user" preferences and loadUser reads the same keys back, so a key renamed in
 * one must change in the other. applyPolicy opens a waiting dialog that only its response callback
 * closes.
 */
package com.branerio.lightcontrol.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import com.branerio.lightcontrol.model.User
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date

const val REQUEST_READ_PHONE_STATE = 100
const val REQUEST_WRITE_EXTERNAL_STORAGE = 101
const val REQUEST_CODE_ADD_POLICY = 200
const val REQUEST_CODE_EDIT_POLICY = 201
var currentUser: User? = null
/**
 * Hashes the string's UTF-8 bytes with MD5 and returns the 16-byte digest as 32 uppercase hex
 * characters.
 */
fun md5Encrypt(data: String): String {
    val bt = data.toByteArray()
    val md = MessageDigest.getInstance("MD5")
    md.update(bt)
    var str: String = ""
    for (i in md.digest()) {
        val aByte: Int = if (i < 0) i + 256 else i.toInt()//因为java里的byte的范围是从-128到127，而我们实际想要的0~255，所以这里需要进行一下转换
        str += (if (Integer.toHexString(aByte).length == 1) "0" else "") + Integer.toHexString(aByte)   //小于0F的数需要在前面补0
    }
    return str.toUpperCase()  //全部转成大写

}

fun saveUser(context: Context, user: User) {
    val sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE)
    val editor = sharedPreferences.edit()
    editor.putString("userId", user.userId)
    editor.putString("userName", user.userName)
    editor.putString("password", user.password)
    editor.putBoolean("isAdmin", user.isAdmin)
    editor.putInt("agentId", user.agentId ?: 0)
    editor.putString("mobilePhone", user.mobilePhone)
    editor.putInt("roleId", user.roleId)
    editor.putBoolean("isStop", user.isStop)
    editor.commit()
}

fun loadUser(context: Context): User? {
    val sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE)
    // A missing userId means nothing was saved; the !! reads below assume saveUser stored the
    // other strings alongside it.
    if (sharedPreferences.getString("userId", null) == null) return null;
    return User(
        sharedPreferences.getString("userId", null)!!,
        sharedPreferences.getString("userName", null)!!,
        sharedPreferences.getString("password", null)!!,
        sharedPreferences.getBoolean("isAdmin", false),
        if (sharedPreferences.getInt("agentId", 0) == 0) null else sharedPreferences.getInt(
            "agentId",
            0
        ),
        sharedPreferences.getString("mobilePhone", null)!!,
        sharedPreferences.getInt("roleId", 0),
        sharedPreferences.getBoolean("isStop", false)
    )
}

fun dp2px(context: Context, dpValue: Float): Int {
    val scale = context.resources.displayMetrics.density
    // Adding 0.5 before truncation rounds to nearest: 10dp at density 2.75 gives 27.5 + 0.5 =
    // 28px.
    return (dpValue * scale + 0.5f).toInt()
}

@SuppressLint("SimpleDateFormat")
fun formatTime(date: Date): String {
    val sdf = SimpleDateFormat("HH:mm")
    return sdf.format(date)
}

fun formatNumber(number: Int): String {
    // Pads values below 10 with a leading zero, so 7 becomes "07" for clock-style display.
    return if (number < 10) "0$number" else number.toString()
}

fun applyPolicy(context: Context, controlType: ControlType, id: Any, policyId: Int) {
    val controlName: String
    val idName: String
    // Chooses the server controller name and the id parameter key; else covers Circuit, the only
    // remaining ControlType.
    when (controlType) {
        ControlType.Area -> {
            controlName = "ProjectArea"
            idName = "areaId"
        }
        ControlType.Box -> {
            controlName = "ControlBox"
            idName = "deviceId"
        }
        ControlType.Module -> {
            controlName = "ControlModule"
            idName = "moduleId"
        }
        else -> {
            controlName = "ControlCircuit"
            idName = "circuitId"
        }
    }
    val httpService = HttpService(object : HttpService.HttpServiceCallBack {
        override fun onGet(jsonObject: JSONObject) {
            super.onGet(jsonObject)
            // Closes the dialog opened below once the response arrives.
            Util.hideSpotsDialog()
        }
    })
    val params = hashMapOf(
        idName to id.toString(),
        "policyId" to policyId.toString()
    )
    Util.showSpotsDialog(context, "正在提交……")
    httpService.get(controlName, "ApplyPolicy", params)

}

fun getVersionName(context: Context): String {
    // "1.0" is returned when the package lookup throws NameNotFoundException.
    var name = "1.0"
    val pm = context.packageManager
    try {
        val packageInfo = pm.getPackageInfo(context.packageName, 0)
        name = packageInfo.versionName
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
    }

    return name
}

fun getUpdateFile(): File {
    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    if (!dir.exists()) {
        // Throws rather than return a path inside a directory that does not exist.
        if (!dir.mkdirs()) {
            throw RuntimeException("无法创建下载目录")
        }
    }
    return File(dir, "update.apk")
}

/**
 * Maps 1 to 7 onto Monday through Sunday; any other value, such as 0, gives the every-day label
 * "Monday to Sunday".
 */
fun getWeekStr(weekDay: Int): String {
    var result = "周一至周日"
    when (weekDay) {
        1 -> result = "星期一"
        2 -> result = "星期二"
        3 -> result = "星期三"
        4 -> result = "星期四"
        5 -> result = "星期五"
        6 -> result = "星期六"
        7 -> result = "星期日"

    }
    return result
}
