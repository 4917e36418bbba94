package o

import android.content.DialogInterface
import com.dorderio.app.activity.main.DesignEditorActivitySetUpEditorEventListeners10

/** When the editor's "trouble saving" dialog goes, the editor no longer holds it as its blocking dialog. */
class DismissListener(private val handler: DesignEditorActivitySetUpEditorEventListeners10) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        handler.activity.run {
            if (blockingDialog === dialog) blockingDialog = null
            saveDialogShown = false
        }
    }
}
