/*
 * Checks that the launcher still reaches MainActivity, showing a version-check failure toast, when
 * the update address refuses connections. It also checks that the login button is enabled only
 * while both the user name and the password are non-empty.
 */
package com.branerio.lightcontrol

import android.Manifest
import android.widget.Button
import android.widget.EditText
import com.branerio.lightcontrol.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    @Test
    fun launcherShowsLoginFormWhenUpdateServerIsUnreachable() {
        // Binding port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there, so requests to it fail.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("lightcontrol.download.url", "http://127.0.0.1:$closedPort/app/")
        val activity = launch(Manifest.permission.WRITE_EXTERNAL_STORAGE).get()
        assertEquals(MainActivity::class.java, activity.javaClass)

        waitForToast("版本检查失败，无法更新")
        val user = activity.findViewById<EditText>(R.id.editTextUserName)
        val password = activity.findViewById<EditText>(R.id.editTextPassword)
        val login = activity.findViewById<Button>(R.id.buttonLogin)
        assertFalse(login.isEnabled)
        user.setText("zhangsan")
        assertFalse(login.isEnabled)
        password.setText("123456")
        assertTrue(login.isEnabled)
        // Clearing the name disables the button again, so the check runs again on each text
        // change.
        user.setText("")
        assertFalse(login.isEnabled)
    }
}
