package setup

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.core.fragment.DialogScreenFragment

/**
 * A step of the account set-up shown as an alert dialog: its layout ([layoutId] or [layoutResId])
 * above the buttons that [addDialogButtons] / [initButtons] add. [setupViews] fills the views,
 * [onShowDialog] / [onDialogShow] run once the dialog (and its buttons) is shown.
 */
abstract class AccountSetupBase2 : DialogScreenFragment() {
    abstract val screen: DialogScreen
    open val screenId: Int get() = 0
    open val layoutResId: Int get() = 0
    open var validating: Boolean = false

    private var contentView: View? = null

    override fun layoutId(): Int = layoutResId

    open fun addDialogButtons(db: AlertDialog.Builder) = initButtons(db)
    open fun initButtons(db: AlertDialog.Builder) {}
    open fun setupViews(savedInstanceState: Bundle?) {}
    open fun onShowDialog(dialog: AlertDialog) = onDialogShow(dialog)
    open fun onDialogShow(dialog: AlertDialog) {}
    open fun clearViews() {}

    /** Moves on to the set-up step [next] (this one closes). */
    fun goToScreen(next: DialogScreen) {
        val activity = lifecycleActivity as? com.dorderio.core.activity.ToolbarActivity
        dismiss()
        activity?.showDialog(next)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = layoutId.takeIf { it != 0 }?.let { LayoutInflater.from(requireContext()).inflate(it, null, false) }
        contentView = view
        val builder = AlertDialog.Builder(requireContext())
        if (view != null) builder.setView(view)
        addDialogButtons(builder)
        return builder.create().also { dialog -> dialog.setOnShowListener { onShowDialog(dialog) } }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = contentView

    override fun onViewReady(savedInstanceState: Bundle?) {
        super.onViewReady(savedInstanceState)
        setupViews(savedInstanceState)
    }

    override fun onDestroyView() {
        clearViews()
        super.onDestroyView()
        contentView = null
    }
}
