package com.dorderio.core.fragment

import com.dorderio.core.base.receivesEvents
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Config
import com.dorderio.menus.R

/**
 * A screen shown as a dialog: a centred dialog or a bottom sheet ([screenType]). Its view comes
 * from [layoutId] like a ScreenFragment's; when it closes, an activity or parent fragment that is
 * an [OnDialogClosedListener] is told.
 */
abstract class DialogScreenFragment : DialogFragment() {

    enum class Type { DIALOG, SHEET, NATIVE }

    /** Told when a dialog screen closes; [name] is the closing fragment's tag or class name. */
    interface OnDialogClosedListener {
        fun onDialogClosed(name: String, dialog: DialogInterface)
    }

    companion object {
        /** A dialog that sits at the bottom of the screen across its whole width. */
        @JvmStatic
        fun createBottomSheet(activity: Activity): com.google.android.material.bottomsheet.BottomSheetDialog = com.google.android.material.bottomsheet.BottomSheetDialog(activity).apply {
            window?.run {
                setGravity(Gravity.BOTTOM)
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
    }

    open val screenType: Type get() = Type.DIALOG

    open val dialogType: Type get() = screenType

    open val title: String get() = javaClass.simpleName

    open val layoutId: Int get() = layoutId()

    open fun layoutId(): Int = 0

    open val progressView: View? get() = getCachedView(R.id.progressMain)

    /** The hosting activity while this dialog is attached and its activity is not finishing. */
    val lifecycleActivity: androidx.fragment.app.FragmentActivity?
        get() = activity?.takeIf { isAdded && !it.isFinishing }

    var recreated = false
        private set

    private var viewCache: HashMap<Int, View?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Config.fragmentCallbacks?.onFragmentPreCreated(this, savedInstanceState)
        super.onCreate(savedInstanceState)
        recreated = savedInstanceState != null
        Config.fragmentCallbacks?.onFragmentCreated(this, savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = if (dialogType == Type.SHEET) createBottomSheet(requireActivity()) else Dialog(requireContext())
        dialog.setCanceledOnTouchOutside(isCancelableOnTouchOutside())
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        layoutId.takeIf { it != 0 }?.let { inflater.inflate(it, container, false) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onCreateView(savedInstanceState)
        onViewReady(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        dialog?.let { setDialogLayout(it) }
        de.greenrobot.event.EventBus.getDefault().let { if (!it.isRegistered(this) && receivesEvents()) it.register(this) }
    }

    override fun onStop() {
        de.greenrobot.event.EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /** Sets up the inflated view. */
    open fun onCreateView(savedInstanceState: Bundle?) {}

    /** Fills the view once it is set up. */
    open fun onViewReady(savedInstanceState: Bundle?) {}

    /** Sizes the dialog's window; by default full width for sheets. */
    open fun setDialogLayout(dialog: Dialog) {
        if (dialogType == Type.SHEET)
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    open fun isCancelableOnTouchOutside(): Boolean = true

    open fun getCachedView(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        return cache[id] ?: view?.findViewById<View>(id)?.also { cache[id] = it }
    }

    open fun setProgressVisibility(visibility: Int) {
        progressView?.visibility = visibility
    }

    open fun toolbarActivity(): ToolbarActivity? = activity as? ToolbarActivity

    open fun defaultHeight(): Int = 0

    open fun isChildScrollable(): Boolean = true

    open fun onOffsetChanged(appBarLayout: com.google.android.material.appbar.AppBarLayout?, verticalOffset: Int) {}

    open fun onPageVisible() {}

    open fun requiresRefresh(): Boolean = false

    fun hideKeyboard() {
        val v = dialog?.currentFocus ?: view ?: return
        (v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager)
            ?.hideSoftInputFromWindow(v.windowToken, 0)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val name = tag ?: javaClass.simpleName
        (parentFragment as? OnDialogClosedListener ?: activity as? OnDialogClosedListener)?.onDialogClosed(name, dialog)
    }

    override fun onDestroyView() {
        viewCache?.clear()
        super.onDestroyView()
    }
}
