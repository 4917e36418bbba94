package com.dorderio.app.fragments.editor

import android.content.pm.ActivityInfo
import android.view.View
import com.dorderio.app.model.Event
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.ScreenFragment
import com.google.android.material.snackbar.Snackbar

/** Skip on the image-quality step: the editor moves on to the bleed step. */
object PullOutPrintImagesSkipClickListener : View.OnClickListener {
    override fun onClick(v: View?) = Event("cmdPrintStepDone", "IMAGES").post()
}

/** Fix on the image-quality step: the editor leaves the print flow so the images can be replaced. */
object PullOutPrintImagesFixClickListener : View.OnClickListener {
    override fun onClick(v: View?) = Event("cmdCancelPrintFlow").post()
}

/** A snackbar on this screen, on a [color] background; [action] runs [onAction]. */
fun ScreenFragment.showSnackbar(text: CharSequence?, duration: Int, color: Int, action: CharSequence?, onAction: () -> Unit): Snackbar? =
    view?.let { v ->
        Snackbar.make(v, text ?: "", duration).apply {
            view.setBackgroundColor(color)
            if (action != null) setAction(action) { onAction() }
            show()
        }
    }

/** Closes this step of a pull-out flow. */
fun ScreenFragment.end() = closeScreen()

/** The camera locks the screen orientation while it takes a photo. */
val ToolbarActivity.orientationLockedByCamera: Boolean
    get() = requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LOCKED
