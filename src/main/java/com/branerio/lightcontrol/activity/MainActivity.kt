/*
 * Runs the app's start-up gate: it asks for external-storage write permission, checks an update
 * descriptor on the download server, and then either forces a download and install of a newer
 * package or opens the login form. Control moves from checkPermission (or
 * onRequestPermissionsResult) to checkUpdate, whose callback goes on to readyForUpdate,
 * downloadApk, isSignedLikeThisApp and installApk, or falls back to initView on any denial, error
 * or up-to-date result. The versionData field is set in checkUpdate's callback and read by
 * readyForUpdate and downloadApk, so those must run only after a successful check. Login sends the
 * user id and the password passed through md5Encrypt, and on success it saves the user and opens
 * the main menu.
 */
package com.branerio.lightcontrol.activity

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import com.branerio.lightcontrol.R
import com.branerio.lightcontrol.model.User
import com.branerio.lightcontrol.model.VersionData
import com.branerio.lightcontrol.util.HttpService
import com.branerio.lightcontrol.util.REQUEST_WRITE_EXTERNAL_STORAGE
import com.branerio.lightcontrol.util.TextWatcherImpl
import com.branerio.lightcontrol.util.Util
import com.branerio.lightcontrol.util.currentUser
import com.branerio.lightcontrol.util.getUpdateFile
import com.branerio.lightcontrol.util.getVersionName
import com.branerio.lightcontrol.util.loadUser
import com.branerio.lightcontrol.util.md5Encrypt
import com.branerio.lightcontrol.util.saveUser
import kotlinx.android.synthetic.main.activity_main.*
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class MainActivity : AppCompatActivity() {

    /**
     * Assigned only in checkUpdate's onGet; readyForUpdate and downloadApk read it, so calling
     * them before a successful check throws UninitializedPropertyAccessException.
     */
    private lateinit var versionData: VersionData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The login form gets its listeners only later, once permission and the update check
        // resolve and initView runs.
        checkPermission()

    }

    /**
     * If permission is already granted this goes straight to checkUpdate; otherwise
     * onRequestPermissionsResult picks up the flow under the same request code.
     */
    private fun checkPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_WRITE_EXTERNAL_STORAGE)
        } else {
            checkUpdate()
        }
    }

    internal fun initView() {
        // Each field's watcher receives the login button and the other field, so both inputs take
        // part in whatever state TextWatcherImpl gives the button.
        editTextUserName.addTextChangedListener(TextWatcherImpl(arrayOf<Button>(buttonLogin), arrayOf<EditText>(editTextPassword)))
        editTextPassword.addTextChangedListener(TextWatcherImpl(arrayOf<Button>(buttonLogin), arrayOf<EditText>(editTextUserName)))
        buttonLogin.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val httpService = HttpService(object : HttpService.HttpServiceCallBack {
                    override fun onGet(jsonObject: JSONObject) {
                        Log.e("输出", jsonObject.toString())
                        Util.hideSpotsDialog()
                        if (jsonObject.getBoolean("success")) {
                            // The typed password text, not the hash that was sent, is put into the
                            // user JSON, so saveUser stores it and the prefill at the end of
                            // initView can restore it.
                            jsonObject.getJSONObject("user").put("password", editTextPassword.text)
                            currentUser = User.createUserFromJson(jsonObject.getJSONObject("user"))
                            saveUser(this@MainActivity, currentUser!!)
                            startActivity(Intent(this@MainActivity, MainMenuActivity::class.java))
                        } else {
                            Util.showShortTimeMessage(this@MainActivity, jsonObject.getString("errorMessage"))
                        }

                    }
                })
                // The server gets the user id as typed and the password only after md5Encrypt.
                val valueMap = hashMapOf("userId" to editTextUserName.text.toString(),
                        "password" to md5Encrypt(editTextPassword.text.toString()))
                Util.showSpotsDialog(this@MainActivity, "登录中……")
                httpService.get("User", "Login", valueMap)

            }
        })
        // A null result from loadUser gives setText(null), which leaves both fields empty.
        val user = loadUser(this)
        editTextUserName.setText(user?.userId)
        editTextPassword.setText(user?.password)

    }

    private fun checkUpdate() {
        val httpService = HttpService(object : HttpService.HttpServiceCallBack {
            override fun onGet(jsonObject: JSONObject) {
                super.onGet(jsonObject)
                Util.hideSpotsDialog()
                // Copy each matching JSON value into the VersionData field of the same name
                val entity = VersionData::class.java.newInstance()
                for (field in VersionData::class.java.declaredFields) {
                    field.isAccessible = true
                    try {
                        var value: Any? = jsonObject.get(field.name)
                        // JSONObject.NULL is a sentinel object, so it is turned into a real null
                        // before being set.
                        if (value == JSONObject.NULL) {
                            value = null
                        }
                        // A JSON value whose runtime type does not fit the field's type makes
                        // field.set throw, and the catch then leaves that field at its default as
                        // well.
                        field.set(entity, value)
                    } catch (e: Exception) {
                        // fields missing from the JSON keep their defaults
                    }
                }
                versionData = entity
                // Versions are compared number by number between the dots: 1.9 < 1.10 < 1.10.1
                val installed = getVersionName(this@MainActivity).split(".").map { it.toInt() }
                val offered = versionData.versionName.split(".").map { it.toInt() }
                // Missing parts count as 0. For example, installed 1.9 gives [1,9] and offered
                // 1.10 gives [1,10]; index 0 compares to 0 and index 1 gives 9 vs 10 = -1, so the
                // result is -1. Likewise 1.10 vs 1.10.1 becomes [1,10,0] vs [1,10,1], which is
                // also -1, and equal versions give 0.
                val firstDifference = (0 until maxOf(installed.size, offered.size))
                        .map { installed.getOrElse(it) { 0 }.compareTo(offered.getOrElse(it) { 0 }) }
                        .firstOrNull { it != 0 } ?: 0
                // Only a strictly newer offered version leads to the update dialog; an equal or
                // older one opens the login form.
                if (firstDifference < 0) {
                    Log.e("更新", "需要升级")
                    runOnUiThread { readyForUpdate() }
                } else {
                    runOnUiThread(object : Runnable{
                        override fun run() {
                            initView()
                        }
                    })
                }
            }

            // When the check fails, a message is shown and the login form opens, so the app stays
            // usable without the update.
            override fun onError(e: Exception) {
                super.onError(e)
                runOnUiThread(object : Runnable {
                    override fun run() {
                        Util.showLongTimeMessage(this@MainActivity, "版本检查失败，无法更新")
                        initView()
                    }
                })
            }
        })
        Util.showSpotsDialog(this@MainActivity, "检查更新……")
        httpService.get(URL(HttpService.DOWNLOAD_SERVER_URL + "update.json"))
    }

    internal fun readyForUpdate() {
        // The reported byte length is shown in MB with two decimals; for example, 5242880 / 1024 /
        // 1024 gives "5.00".
        val updateMessage = String.format("%.2f", versionData.length.toDouble() / 1024.0 / 1024.0)
        // The dialog cannot be cancelled and has only a positive button, so the only way onward is
        // to download.
        AlertDialog.Builder(this@MainActivity)
                .setTitle(R.string.app_name)
                .setCancelable(false)
                .setMessage("检查到版本已经更新，请下载(${updateMessage}MB)更新后再使用。")
                .setPositiveButton("确定", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        downloadApk()
                    }
                }).show()
    }

    private fun downloadApk() {
        val progressBar = ProgressBar(this@MainActivity, null, android.R.attr.progressBarStyleHorizontal)
        val alertDialog = AlertDialog.Builder(this@MainActivity)
                .setTitle(R.string.app_name)
                .setMessage("正在下载")
                .setCancelable(false)
                .setView(progressBar)
                .create()
        alertDialog.show()
        // Network and file I/O run on a separate thread because Android refuses network access on
        // the main thread.
        object : Thread() {
            override fun run() {
                try {
                    val url = URL(versionData.downloadPath)
                    val conn = url.openConnection()
                    (conn as HttpURLConnection).connectTimeout = 5000
                    val inputStream = conn.inputStream
                    val bufferInputStream = BufferedInputStream(inputStream)
                    val buffer = ByteArray(1024)
                    var currentSize = 0
                    val destFile = getUpdateFile()
                    val fileOutputStream = FileOutputStream(destFile)
                    val bufferOutputStream = BufferedOutputStream(fileOutputStream)
                    var numRead: Int
                    // The progress bar's maximum comes from the length the descriptor reports, not
                    // from the response itself.
                    progressBar.max = versionData.length.toInt()
                    // apply stores the byte count in numRead before the comparison, so the loop
                    // writes exactly the bytes read and stops at end of stream (-1).
                    while (bufferInputStream.read(buffer).apply { numRead = this } != -1) {
                        bufferOutputStream.write(buffer, 0, numRead)
                        currentSize += numRead
                        progressBar.progress = currentSize
                    }
                    bufferOutputStream.flush()
                    bufferOutputStream.close()
                    bufferInputStream.close()
                    // A package that fails the check is deleted, and the thrown exception goes to
                    // the same catch as network or file errors.
                    if (!isSignedLikeThisApp(destFile)) {
                        destFile.delete()
                        throw SecurityException("安装包签名不一致")
                    }
                    alertDialog.dismiss()
                    installApk(destFile)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Util.showLongTimeMessage(this@MainActivity, "更新失败：${e.message}")
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            alertDialog.dismiss()
                            initView()
                        }
                    })
                }
            }
        }.start()

    }

    /**
     * Returns false if the archive cannot be parsed, if its package name differs from this app's,
     * or if either signature array is null. Returns true only when this app's signatures are
     * non-empty and equal, as a set, to the archive's, so their order does not matter.
     */
    private fun isSignedLikeThisApp(file: File): Boolean {
        val archiveInfo = packageManager.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNATURES) ?: return false
        if (archiveInfo.packageName != packageName) return false
        val archiveSignatures = archiveInfo.signatures ?: return false
        val ownSignatures = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures ?: return false
        return ownSignatures.isNotEmpty() && ownSignatures.toSet() == archiveSignatures.toSet()
    }

    internal fun installApk(file: File) {
        val apkIntent = Intent(Intent.ACTION_VIEW)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            apkIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            apkIntent.setDataAndType(FileProvider.getUriForFile(this@MainActivity, "com.branerio.lightcontrol.fileProvider", file), "application/vnd.android.package-archive")
        } else {
            apkIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
            apkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(apkIntent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Results for other request codes are ignored. A denial skips the update check entirely
        // and goes straight to the login form.
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
            // An interrupted request delivers empty results; treat it as denied
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Util.showLongTimeMessage(this, "无法更新，有些功能可能不能正常使用")
                initView()
            } else {
                checkUpdate()
            }
        }
    }
}
