/*
 * Builds the editor's export sheet and handles clicks on its share rows. A click with no installed
 * source app opens the target app's store page. Otherwise the page's proportions may be checked
 * first, an already exported file for the same project and page is shared at once, and failing
 * that the download service is started to export the page as JPG and pass it to the target app.
 * pageIndex is 1-based here, and each path that ends early dismisses the sheet itself.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.widget.TextView
import com.dorderio.core.base.*
import com.dorderio.app.model.Event
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.Format
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.UsageKt
import com.dorderio.app.utilities.UtilsKt
import com.dorderio.app.utilities.test.resize
import com.dorderio.core.util.AppCompatDialogsKt
import com.dorderio.core.util.HelpersKt
import com.dorderio.menus.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref
import entities.NotificationProgress as ProgressInfo

/**
 * Click listener for one share row. The two flag refs hold state between clicks, so a second click
 * can skip the proportion check.
 */
private class DesignEditorActivityShowExportBottomSheet(
    private val activity: DesignEditorActivity,
    private val dismissedFlag: Ref.BooleanRef,
    private val sourceApp: App?,
    private val targetApp: App,
    private val proportionsChecked: Ref.BooleanRef,
    private val downloadHelper: DownloadProjectService.SizeRequirement?,
    private val pageIndex: Int,
    private val actionView: TextView,
    private val bottomSheet: BottomSheetDialog
) : View.OnClickListener {
    override fun onClick(view: View) {
        dismissedFlag.element = false
        if (sourceApp == null)
            UtilsKt.openStorePage(activity, targetApp.packageName)
        else {
            // The check runs only while proportionsChecked is unset and a size requirement is
            // given. The sheet below passes null, so its rows never reach the alert.
            if (!proportionsChecked.element && downloadHelper != null &&
                !downloadHelper.fits(activity.project!!.pages[pageIndex - 1])
            ) {
                AppCompatDialogsKt.show(
                    AppCompatDialogsKt.createAlert(
                        activity,
                        formatString(
                            R.string.the_design_proportions_do_not_match_s1_proportions_s2_etc,
                            targetApp.label,
                            formatNumber(downloadHelper.width) + "×" + formatNumber(downloadHelper.height) + downloadHelper.unit
                        ),
                        getString(R.string.attention)
                    ) {
                        positiveButton(R.string.action_continue) {
                            proportionsChecked.element = true
                            // Re-fires the row's own click with the flag now set, so the export
                            // goes ahead without asking again.
                            actionView.callOnClick()
                            HelpersKt.dismissSafely(bottomSheet)
                        }
                        neutralPressed(R.string.resize) {
                            downloadHelper.resize(activity, activity.project!!, pageIndex)
                            HelpersKt.dismissSafely(bottomSheet)
                        }
                        negativeButton(android.R.string.cancel) { }
                    },
                    testKey = resize.button.resize.key
                )
                // The sheet stays open until the user picks a button in the alert.
                return
            }

            // A file already exported for this page is shared right away
            if (
                DownloadProjectService.exportedProjectId == activity.projectId &&
                DownloadProjectService.exportedPageId == activity.project!!.pages[pageIndex - 1].id
            ) {
                // The path is cleared before sharing, so the file is reused once only; the next
                // click exports again through the service.
                DownloadProjectService.exportedFilePath?.let { path ->
                    DownloadProjectService.exportedFilePath = null
                    val s = getString(R.string.processing) + "\n" + activity.project!!.title
                    val ao = ProgressInfo("cmdFileDownloaded", path, 0, 100, false, false, s)

                    Event("cmdFileDownloaded", ao).send(0L)

                    UtilsKt.shareFile(activity, sourceApp, path)
                    HelpersKt.dismissSafely(bottomSheet)
                    return
                }
            }

            if (!UsageKt.getPrefs().isFlagSet("prefsKeyDoNotShowExportHelp"))
                UtilsKt.showTip(
                    activity,
                    "prefsKeyDoNotShowExportHelp",
                    R.string.please_wait_for_your_design_being_prepared_for_sharing,
                    R.string.pull_screen_down_from_the_top_to_see_the_progress
                ) { _ ->
                    positiveButton(android.R.string.ok) { }
                }

            // Converts the 1-based pageIndex to the 0-based page index the service takes, and
            // exports as JPG with the string "90".
            val intent = DownloadProjectService.createIntent(
                activity,
                activity.project!!,
                Format.JPG,
                "90",
                false,
                intArrayOf(pageIndex - 1)
            )
            HelpersKt.startServiceCompat(
                activity,
                DownloadProjectService.withTargetApp(intent, targetApp.packageName, false)
            )
        }

        // Reached after the store page is opened or the export service is started.
        HelpersKt.dismissSafely(bottomSheet)
    }
}

/**
 * The editor's export sheet: share the current page to an app (installed: shared, else its store
 * page; unlicensed paid media first go through the licence pull-out), save pages as a file, or print
 * the current page.
 */
fun DesignEditorActivity.showExportBottomSheet() {
    // Without a project the sheet is not shown at all.
    val design = project ?: return
    val sheet = BottomSheetDialog(this)
    val rows = android.widget.LinearLayout(this).apply { orientation = android.widget.LinearLayout.VERTICAL }
    // Each row is added to the layout and gets a listener built from its own TextView, so the
    // share listener can re-click the view it belongs to.
    fun row(label: String, listener: (TextView) -> View.OnClickListener) = TextView(this).apply {
        text = label
        setPadding(48, 32, 48, 32)
        rows.addView(this)
        setOnClickListener(listener(this))
    }
    // Clamps currentPage into 1..page count, with an upper bound of at least 1, so an empty page
    // list still gives 1; for example, 0 becomes 1, and 7 with 3 pages becomes 3.
    val page = currentPage.coerceIn(1, design.pages.size.coerceAtLeast(1))
    listOf(App.INSTAGRAM, App.FACEBOOK, App.TWITTER, App.PINTEREST, App.LINKEDIN).forEach { app ->
        row(app.label) { view ->
            val share = DesignEditorActivityShowExportBottomSheet(this, Ref.BooleanRef(), app.takeIf { it.isInstalled(this) }, app,
                Ref.BooleanRef(), null, page, view, sheet)
            // The install check is repeated on each click. An installed app first loads the
            // licenses: with no paid license the click is shared as usual, otherwise the sheet
            // closes and shareEditor exports the 0-based page for that package.
            View.OnClickListener { v ->
                if (!app.isInstalled(this)) share.onClick(v)
                else loadLicenses {
                    if (licenses.values.none { it.paid }) share.onClick(v)
                    else { HelpersKt.dismissSafely(sheet); shareEditor(Format.JPG, listOf(page - 1), "90", app.packageName) }
                }
            }
        }
    }
    // One "save as" row per saved-file type, labelled with the enum constant's name.
    DesignEditorActivity.SavedFileType.values().forEach { type ->
        row(getString(R.string.save_as_s, type.name)) { View.OnClickListener { HelpersKt.dismissSafely(sheet); pickPagesToSave(type) } }
    }
    row(getString(R.string.print)) {
        // The print row sets printPages to the current 0-based page before requesting the PRINT
        // save action.
        View.OnClickListener { HelpersKt.dismissSafely(sheet); printPages = listOf(page - 1); saveAction(DesignEditorActivity.ActionOnSave.PRINT) }
    }
    sheet.setContentView(rows)
    sheet.show()
}
