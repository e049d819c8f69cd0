/*
 * Shows a message dialog from a Builder that holds its texts and callbacks. Builder.show creates
 * the fragment, hands it the builder and shows it under a fixed tag. onCreateDialog then turns the
 * builder into an AlertDialog, and onDismiss runs the dismiss callback. The builder is never put
 * in the saved state, so after recreation it is null and onCreate closes the dialog.
 */
package com.callavia.android.base

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * A message with a yes button (OK unless named) and an optional no button. The listeners live
 * only in memory, so a dialog recreated after a configuration change closes itself.
 */
class DialogSimpleMessage : DialogFragment() {
    private var builder: Builder? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null builder means the fragment was recreated without going through Builder.show, so
        // the dialog is closed at once instead of showing with no callbacks.
        if (builder == null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // An empty Builder keeps onCreateDialog returning a dialog even when the fragment is
        // already being dismissed from onCreate.
        val b = builder ?: Builder()
        return AlertDialog.Builder(requireContext()).apply {
            b.titleText?.let { setTitle(it) }
            setMessage(b.messageText)
            setPositiveButton(b.yesText ?: getString(android.R.string.ok)) { _, _ -> b.onYes?.invoke() }
            // The no button appears when either its text or its listener is set; with only a
            // listener, it reads Cancel.
            if (b.noText != null || b.onNo != null) {
                setNegativeButton(b.noText ?: getString(android.R.string.cancel)) { _, _ -> b.onNo?.invoke() }
            }
        }.create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal, whether after the yes button, the no button or a cancel.
        builder?.onDismissed?.invoke()
    }

    class Builder {
        internal var titleText: String? = null
        internal var messageText = ""
        internal var yesText: String? = null
        internal var noText: String? = null
        internal var onYes: (() -> Unit)? = null
        internal var onNo: (() -> Unit)? = null
        internal var onDismissed: (() -> Unit)? = null
        private var cancellable = true

        fun setTitle(text: String) = apply { titleText = text }
        fun setMessage(text: String) = apply { messageText = text }
        fun setYesMessage(text: String) = apply { yesText = text }
        fun setNoMessage(text: String) = apply { noText = text }
        fun setYesListener(listener: () -> Unit) = apply { onYes = listener }
        fun setNoListener(listener: () -> Unit) = apply { onNo = listener }
        fun setDismissListener(listener: () -> Unit) = apply { onDismissed = listener }
        /**
         * The setting is copied to isCancelable in show, where false blocks back and outside taps
         * from closing the dialog.
         */
        fun setCancellable(cancellable: Boolean) = apply { this.cancellable = cancellable }

        fun show(fm: FragmentManager) {
            DialogSimpleMessage().also {
                it.builder = this
                it.isCancelable = cancellable
            }.show(fm, "DialogSimpleMessage")
        }
    }

    companion object {
        /**
         * Shows the message with only an OK button and no callbacks.
         */
        fun create(message: String, fm: FragmentManager) = Builder().setMessage(message).show(fm)
    }
}
