/*
 * Shows an about screen with the app version and the text of the bundled asset "update.txt".
 * onCreate builds the view, installs the crash handler, fills in the version, then calls
 * showUpdate to read the asset. The action bar's up arrow closes the screen.
 */
package com.branerio.lightcontrol.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.widget.TextView
import com.branerio.lightcontrol.R
import com.branerio.lightcontrol.util.UncaughtExceptionHandlerImpl
import com.branerio.lightcontrol.util.getVersionName
import java.io.BufferedReader
import java.io.InputStreamReader

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionHandlerImpl(this))

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "关于"

        val textViewVersion = findViewById<TextView>(R.id.textViewVersion)
        textViewVersion.text = "程序版本：${getVersionName(this)}"

        showUpdate()
    }

    /**
     * Reads the asset line by line into one string. The final readLine returns null, but it still
     * appends "" plus a newline, so a file with lines "a" and "b" becomes "a\nb\n\n".
     */
    private fun showUpdate() {
        val br = BufferedReader(InputStreamReader(assets.open("update.txt")))
        val sb = StringBuilder()
        do {
            val temp = br.readLine()
            sb.append(temp ?: "")
            sb.appendln()
        } while (temp != null)

        val textViewUpdate = findViewById<TextView>(R.id.textViewUpdate)
        textViewUpdate.text = sb.toString()
        br.close()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Up closes the activity, but the item is still passed to super either way.
        if (item!!.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }
}
