/*
 * Finishes showing the design editor once it has loaded. It selects the drawer item over the event
 * bus, sets up the editor, marks it loaded, flushes a pending web URL and hides or fades out the
 * loading screen. It may then show an editing hint, a one-off animation and a layers showcase.
 * Finally it calls onEditorReady, logs the load time and starts an export when the intent asks for
 * one.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.Analytics
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.dorderio.app.DrawerItem
import com.dorderio.app.model.Project
import com.dorderio.app.network.Format
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.hide
import com.dorderio.app.utilities.isPro
import com.dorderio.app.utilities.isTestMode
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.runAfterDelay
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.snackbarActionColor
import com.dorderio.core.base.fadeOut
import com.dorderio.core.util.TapTargetAction
import com.dorderio.menus.R
import com.google.android.material.snackbar.Snackbar
import de.greenrobot.event.EventBus
import features.FeatureFlags
import helpers.isLayoutChanged
import extensions.showcaseTarget as layersTarget
import extensions.showShowcase as showLayers
import com.dorderio.core.util.Logger
import com.dorderio.core.base.getInt
import com.dorderio.menus.R.id as ViewIds
import web.loadWebUrl
import java.lang.ref.WeakReference

internal class DesignEditorActivityEditorLoaded2(private val activity: DesignEditorActivity) : () -> Unit {


    override fun invoke() {
        showEditor()
    }

    fun showEditor()
    {
        activity.run {
            // A Pro user gets PDFS when the project is a PDF, or when there is no project, unless
            // the editor was created from a template. Every other case gets PROJECTS.
            EventBus.getDefault().post(
                when {
                    isPro -> when {
                        project?.isPdf != false && !intent.getBooleanExtra("argCreatedFromTemplate", false) ->
                            DrawerItem.PDFS
                        else ->
                            DrawerItem.PROJECTS
                    }
                    else ->
                        DrawerItem.PROJECTS
                }
            )

            setupEditor()

            editorLoaded = true

            showProgress(100)

            pendingShare = null

            // A URL requested before the editor was ready is loaded now and then cleared, so it
            // loads only once.
            pendingWebUrl?.let { url ->
                (findCachedViewById(ViewIds.webView) as WebView?)?.loadWebUrl(url)

                pendingWebUrl = null
            }

            // After a delay, the layer buttons in both layouts follow the layers feature flag, and
            // fonts are fetched if none are loaded yet.
            runAfterDelay {
                val showLayers = FeatureFlags.isEnabled("layers")

                (findCachedViewById(ViewIds.bLayersL) as RelativeLayout?)?.visibility =
                    if (showLayers) View.VISIBLE else View.GONE

                (findCachedViewById(ViewIds.bLayersP) as FrameLayout?)?.visibility =
                    if (showLayers) View.VISIBLE else View.GONE

                if (Fonts.loadedFonts.isEmpty())
                    Fonts.fetchFonts(this, null)
            }

            // Only the animated path fades the loading screen and saves this project as the last
            // edited one. Otherwise the screen is hidden at once.
            if (animateLoading) {
                (findCachedViewById(ViewIds.rlLoadingScreen) as RelativeLayout?)?.let {
                    it.fadeOut(500) {
                        (findCachedViewById(ViewIds.rlLoadingScreen) as RelativeLayout?)?.hide()

                        // With more than one page, the fade-out callback opens layers when the
                        // page has moved away from initialPage and its layout changed. Otherwise
                        // it pulses the pages button.
                        if ((project?.pages?.size ?: 0) > 1) {
                            if (currentPageNumber != initialPage && currentPageNumber.isLayoutChanged) {
                                onLayersShown()
                            } else {
                                // Pulse the pages button to hint that there is more than one page
                                val button: View? = if (isLandscape)
                                    findCachedViewById(ViewIds.bPagesL) as RelativeLayout?
                                else
                                    findCachedViewById(ViewIds.bPagesP) as FrameLayout?

                                ObjectAnimator.ofPropertyValuesHolder(
                                    button,
                                    PropertyValuesHolder.ofFloat("scaleX", 1.5f),
                                    PropertyValuesHolder.ofFloat("scaleY", 1.5f)
                                ).run {
                                    duration = 200
                                    // One repeat in REVERSE mode scales the button to 1.5 and
                                    // back, taking 400 ms in total.
                                    repeatCount = 1
                                    repeatMode = ValueAnimator.REVERSE
                                    start()
                                }
                            }
                        }
                    }
                }

                Project.saveLastEditedProject(this, project, projectId)
            } else {
                (findCachedViewById(ViewIds.rlLoadingScreen) as RelativeLayout?)?.hide()
            }

            // The tap-to-edit hint appears only when no print pages are pending and fewer than
            // five edits are counted; for example, 4 shows it and 5 does not.
            if (printPages == null && prefs.getInt("prefsKeyEditsAfterFirst") < 5) {
                showSnackbar(
                    R.string.tap_any_element_to_edit, Snackbar.LENGTH_INDEFINITE,
                    snackbarActionColor(), android.R.string.ok
                )?.let { bar ->
                    snackbar = WeakReference(bar)

                    // On dismissal the reference is cleared and the callback removed, so the
                    // activity no longer points at a dismissed snackbar.
                    bar.addCallback(object : Snackbar.Callback() {
                        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                            snackbar = null
                            transientBottomBar?.removeCallback(this)
                        }
                    })
                }
            }

            if (intent.getBooleanExtra("cmdShowAnimation", false)) {
                // The extra is removed before the animation so it plays only once for this intent.
                intent.removeExtra("cmdShowAnimation")
                showAnimation()
            }

            if ((project?.isPdf == true || isTestMode)) {
                showLayers(
                    (if (isLandscape)
                        findCachedViewById(ViewIds.bLayersL) as RelativeLayout
                    else
                        findCachedViewById(
                            ViewIds.bLayersP
                        ) as FrameLayout).layersTarget(
                        title = R.string.layers,
                        desc = R.string.for_simple_and_quick_text_editing_try_it_now
                    ),
                    R.string.prefsShowcaseLayers,
                    cancelable = true
                ) {
                    // Only a click on the target or its outer circle opens layers; other actions
                    // do nothing here.
                    if (it == TapTargetAction.CLICK || it == TapTargetAction.OUTER_CIRCLE_CLICK)
                        openLayers()
                }
            }

            onEditorReady()

            // Elapsed milliseconds become seconds with one truncated decimal, e.g. 2345 / 100 =
            // 23.45, toInt gives 23, and dividing by 10 gives 2.3.
            val time = ((System.currentTimeMillis() - loadStartTime) / 100.0).toInt().div(10.0).also {
                Logger.i("Editor loaded in $it")
            }.toString()

            Analytics.logEvent("Editor load time", mapOf("time" to time))

            val exportFormat = intent.getIntExtra("argExportFormat", -1).let {
                // -1 means no export was requested, and an index outside Format's values throws.
                if (it > -1) Format.values()[it] else null
            }

            if (exportFormat != null && project != null) {
                val pages = intent.getIntegerArrayListExtra("argExportPages")
                    ?: project!!.pages.indices.toList()

                val quality = intent.getStringExtra("argQuality") ?: exportFormat.defaultQuality

                shareEditor(
                    exportFormat,
                    pages, quality, intent.getStringExtra("argShareToPackage")
                )
            } else if (exportFormat != null) {
                // An export was requested but no project is loaded, so an error is shown instead.
                showError()
            }
        }
    }
}
