/*
 * Shows the uncaught exception's message as a long message through Util, then prints its stack
 * trace.
 */
package com.branerio.lightcontrol.util

import android.content.Context
import android.util.Log

/**
 * 当App出现异常时，可进行一些处理操作
 */
class UncaughtExceptionHandlerImpl(val context: Context) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(t: Thread?, e: Throwable?) {
        Log.e("异常", "出现未捕获的异常")
        // A null message makes the !! throw here; the exception is caught and logged, so no
        // message is shown.
        try {
            e!!.message!!.let {
                Util.showLongTimeMessage(context, it)
            }
        } catch (ex: Exception) {
            Log.e("Exception", ex.toString())
        }
        e!!.printStackTrace()
    }
}
