package com.dorderio.app.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import com.dorderio.app.Screen
import com.dorderio.app.utilities.openPdfEditor
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.ScreenType
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.menus.R

/**
 * The "Import a PDF" screen: the user picks a PDF from the device, which is imported as a design.
 */
class ImportPdf : ScreenFragment() {
    override val screen: ScreenType get() = Screen.IMPORT_PDF

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply {
            addView(Button(context).apply {
                setText(R.string.import_a_pdf)
                setOnClickListener {
                    this@ImportPdf.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf"), PICK_PDF)
                }
            }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        if (requestCode == PICK_PDF && resultCode == Activity.RESULT_OK && uri != null) {
            // Imported as the tools import a picked PDF (fonts it lacks are handed to the user first), then opened in the editor.
            (activity as? ToolbarActivity)?.openPdfEditor(uri, "import")
        } else super.onActivityResult(requestCode, resultCode, data)
    }

    private companion object {
        const val PICK_PDF = 4101
    }
}
