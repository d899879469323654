/*
 * Shows the low-storage message with an OK button. However the dialog is dismissed, whether by OK
 * or otherwise, the host activity is told if it implements Listener.
 */
package translate.core.flow.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.photo.translation.R

/** Tells that free storage is too low; its Listener hears when it is dismissed. */
class DiskAlertDialog : DialogFragment() {

    interface Listener {
        fun onDiskAlertDismissed()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.disk_space_low)
            .setPositiveButton(android.R.string.ok, null)
            .create()

    /**
     * super runs first; a host that does not implement Listener gets no callback.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (activity as? Listener)?.onDiskAlertDismissed()
    }
}
