package com.branerio.lightcontrol

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in its host, Robolectric, against a running stand-in server:
 *   mvn -B test -Dtest=AppStart [-Dlightcontrol.server.port=8080] [-Dlightcontrol.user=zhangsan -Dlightcontrol.password=123456]
 * It points the address settings at 127.0.0.1, starts the launcher named in the manifest, prints
 * what the screen shows and, given a user, signs in and prints the main menu.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val port = System.getProperty("lightcontrol.server.port", "8080")
        System.setProperty("lightcontrol.server.url", "http://127.0.0.1:$port/api/")
        System.setProperty("lightcontrol.download.url", "http://127.0.0.1:$port/app/")
        val form = loginForm()
        println("${form.javaClass.simpleName}: ${shownTexts(form.window.decorView)}")
        val user = System.getProperty("lightcontrol.user") ?: return
        val menu = signIn(user, System.getProperty("lightcontrol.password"), form)
        println("${menu.javaClass.simpleName}: ${shownTexts(menu.window.decorView)}")
    }
}
