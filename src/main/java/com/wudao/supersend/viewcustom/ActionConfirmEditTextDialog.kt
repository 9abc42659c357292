/*
 * A plain dialog with one text field and one confirm button.
 */
package com.wudao.supersend.viewcustom

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.garmevex.lutube.R

/**
 * A dialog with one text field; confirm hands the field to the listener and closes.
 */
class ActionConfirmEditTextDialog(context: Context) : Dialog(context) {
    interface OnClickListener {
        fun onClick(etContent: EditText)
    }

    private var listener: OnClickListener? = null

    /**
     * Returns the dialog so the call can be chained. If no listener is set, confirm only closes
     * the dialog.
     */
    fun setOnClickListener(listener: OnClickListener): ActionConfirmEditTextDialog {
        this.listener = listener
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_edit_text)
        findViewById<Button>(R.id.btnConfirm).setOnClickListener {
            // Passes the EditText itself, not its text, and looks it up on each tap, so the
            // listener reads the current content. The dialog is dismissed after the listener
            // returns.
            listener?.onClick(findViewById(R.id.etContent))
            dismiss()
        }
    }
}
