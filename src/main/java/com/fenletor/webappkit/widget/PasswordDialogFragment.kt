/*
 * A password dialog whose OK button is rewired once the dialog shows, so that a wrong entry can
 * keep it open. The expected value is either the one given to newInstance or the stored setting,
 * which is read at each click.
 */
package com.fenletor.webappkit.widget

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.fenletor.webappkit.R
import com.fenletor.webappkit.WebAppKit

/**
 * Asks for the password; the right one closes the dialog and runs onSuccess, a wrong one shows an
 * error and keeps the dialog open.
 */
class PasswordDialogFragment : DialogFragment() {
    private var password: String? = null
    /**
     * These fields are not kept in the saved state, so a fragment the system recreates has a no-op
     * onSuccess and a null password, and checks against the stored setting.
     */
    private var onSuccess: () -> Unit = {}

    companion object {
        // A null password means the one stored in settings.
        fun newInstance(password: String?, onSuccess: () -> Unit) = PasswordDialogFragment().also {
            it.password = password
            it.onSuccess = onSuccess
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val editText = EditText(requireContext())
        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.password_dialog_title)
            .setView(editText)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // The OK listener is set only once the dialog shows, because getButton gives a button only
        // after show. AlertDialog's own listener would otherwise dismiss on every click.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val expected = password ?: WebAppKit.getPreferenceAsString(R.string.pref_password_key, R.string.pref_password_def)
                // An empty entry is refused even when the expected value is empty.
                if (editText.text.isNotEmpty() && editText.text.toString() == expected) {
                    // dismiss comes before onSuccess, so the dialog is gone before the callback
                    // moves to another screen.
                    dismiss()
                    onSuccess()
                } else {
                    editText.error = getString(R.string.password_wrong)
                }
            }
        }
        return dialog
    }
}
