/*
 * Enables every given button only when the edited text and all watched fields are non-empty, and
 * checks this again after each change.
 */
package com.branerio.lightcontrol.util

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText

/**
 * 输入框监听类
 */
class TextWatcherImpl(private val buttons: Array<Button>,
                      private val editTexts: Array<EditText>) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        var isFinish = true
        editTexts.forEach {
            if (it.text.toString().isEmpty()) {
                isFinish = false
                // return@forEach only moves on to the next field, but once isFinish is false it
                // stays false.
                return@forEach
            }
        }
        buttons.forEach {
            it.isEnabled = s.toString().isNotEmpty() && isFinish
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
