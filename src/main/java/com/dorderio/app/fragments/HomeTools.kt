/*
 * A tools home screen that shows cards for PDF editing, background removal, video editing, file
 * conversion, PDF splitting and merging, plus buttons for companion apps, and hides each card
 * whose feature check returns false. Clicks post string commands, start picker activities, show a
 * dialog or replace the screen with the conversion screen. Results come back through
 * onEventMainThread, where events are matched to this fragment by its hashCode: as the dialog's
 * page, or as a ctx string equal to the "item" extra given to the pickers. Media picked for video
 * is then opened as a new video project. Lifecycle callbacks go to both ScreenFragment and
 * PdfEditingEntryPoint, so the entry point's state in the override vars is kept up to date.
 */
package com.dorderio.app.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.DrawerItem
import com.dorderio.app.EventParams
import com.dorderio.app.ImageOverlayRedirectActivity
import com.dorderio.app.VideoSegmentRedirectActivity
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.photoPickerActivity
import com.dorderio.app.activity.VideoPickerActivity
import com.dorderio.app.fragments.tour.PdfEditingEntryPoint
import com.dorderio.app.model.Asset
import com.dorderio.app.model.Event
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.postEvent
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.canRemoveBackground
import com.dorderio.app.utilities.currentMicroApp
import com.dorderio.app.utilities.importPdfDirectly
import com.dorderio.app.utilities.isPdfEditorApp
import com.dorderio.app.utilities.openOrInstallApp
import com.dorderio.app.utilities.projectIntent
import com.dorderio.app.utilities.promptUpgrade
import com.dorderio.app.utilities.showConvertTools
import com.dorderio.app.utilities.showPdfEditorTool
import com.dorderio.app.utilities.showRemoveBackgroundTool
import com.dorderio.app.utilities.showVideoEditorTool
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.base.applyInsets
import com.dorderio.core.base.dimenPx
import com.dorderio.core.base.localizedFormat
import com.dorderio.core.base.localizedString
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.ViewBinder
import com.dorderio.core.util.activityOf
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.keyName
import com.dorderio.core.util.launchUi
import com.dorderio.core.util.setPaddingBottom
import com.dorderio.core.util.setTextRes
import com.dorderio.core.util.withArguments
import com.dorderio.core.util.withId
import com.dorderio.menus.R
import de.greenrobot.event.EventBus

/**
 * The five mutable overrides are state declared by PdfEditingEntryPoint and stored here, and
 * hostFragment gives that interface this fragment to act on.
 */
class HomeTools : ScreenFragment(), PdfEditingEntryPoint {
    //region Layout Binding
    override val showBrandingInsteadOfTitle: Boolean get() = false

    private val tvSectionTitle by ViewBinder<View>(this, R.id.tvSectionTitle)

    private val cvEditPdf by ViewBinder<View>(this, R.id.cvEditPdf)
    private val cvRemoveBackground by ViewBinder<View>(this, R.id.cvRemoveBackground)
    private val cvVideoEditor by ViewBinder<View>(this, R.id.cvVideoEditor)
    private val cvConvertFiles by ViewBinder<View>(this, R.id.cvConvertFiles)
    private val cvSplitPdf by ViewBinder<View>(this, R.id.cvSplitPdf)
    private val cvMergePdf by ViewBinder<View>(this, R.id.cvMergePdf)

    /**
     * llContent is the scrolling body: it gets extra bottom padding and window insets in
     * onCreateView.
     */
    private val llContent by ViewBinder<View>(this, R.id.llContent)
    private val bSeeAll by ViewBinder<View>(this, R.id.bSeeAll)
    private val bAppsSeeAll by ViewBinder<View>(this, R.id.bAppsSeeAll)

    private val bGetPdfEditor by ViewBinder<TextView>(this, R.id.bGetPdfEditor)
    private val bGetCommunicatorAi by ViewBinder<TextView>(this, R.id.bGetCommunicatorAi)
    private val bGetBookCover by ViewBinder<TextView>(this, R.id.bGetBookCover)
    //endregion

    override var scheduledFormat: ConvertToPdfService.Format? = null
    override var clickedViewId: Int? = null
    override var requestFileOnResume = false
    override var requestingPdfForEditing = false
    override var requestingAnyFile = false

    override val screen = Screen.HOME_TOOLS

    override val via = "home"

    override val layoutId: Int get() = R.layout.fragment_home_tools

    override val hostFragment: HomeTools get() = this

    //region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        // Both supertypes define onCreate, so each is called explicitly with the ScreenFragment
        // one first; dropping the second would skip the entry point's own setup.
        super<ScreenFragment>.onCreate(savedInstanceState)
        super<PdfEditingEntryPoint>.onCreate(savedInstanceState)
    }

    /**
     * Each tool card is wired only when its feature check passes and is hidden otherwise, so a
     * card is either clickable or GONE.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        drawerGroup()
        tvSectionTitle.visibility = View.GONE
        bSeeAll.visibility = View.GONE

        if (showPdfEditorTool()) {
            cvEditPdf.setOnClickListener {
                Analytics.track("Tool click", EventParams.of("item", "pdf_editor"))

                // When importPdfDirectly is true the entry point's openPdfForEditing runs at once;
                // otherwise a command is posted so another screen can show import options.
                if (importPdfDirectly()) {
                    openPdfForEditing(true)
                } else {
                    "cmdShowPdfImportOptions".postEvent()
                }
            }
        } else {
            cvEditPdf.visibility = View.GONE
        }

        if (showRemoveBackgroundTool()) {
            cvRemoveBackground.setOnClickListener {
                Analytics.track("Tool click", EventParams.of("item", "remove_background"))

                // activityOf can return null, for example while detached, and the click then does
                // nothing.
                activityOf(this)?.let {
                    it.startActivity(
                        createIntent(
                            it, photoPickerActivity,
                            "argMediaPickingFlow" to "REMOVE_BACKGROUND",
                            "argShowHint" to true
                        )
                    )
                }
            }
        } else {
            cvRemoveBackground.visibility = View.GONE
        }

        if (showVideoEditorTool()) {
            cvVideoEditor.setOnClickListener {
                Analytics.track("Tool click", EventParams.of("item", "video_editor"))
                // The dialog id is this fragment's hashCode, the same value cmdExecuteAction is
                // checked against as event.page, so the user's choice returns to this fragment.
                activityOf(this)?.showDialog(DialogScreen.VIDEO_PART_OPTIONS.create().withId(hashCode().toLong()))
            }
        } else {
            cvVideoEditor.visibility = View.GONE
        }

        if (showConvertTools()) {
            cvConvertFiles.setOnClickListener {
                Analytics.track("Tool click", EventParams.of("item", "convert_file"))
                "cmdShowConvertScreen".postEvent()
            }

            cvSplitPdf.setOnClickListener {
                Analytics.track("Tool click", EventParams.of("item", "split_pdf"))
                // The action is passed as an enum ordinal, so the conversion screen reads it back
                // by position in PdfConvertService.Action; split and merge differ only in this
                // value.
                activityOf(this)?.replaceScreen(
                    DrawerItem.CONVERT.screen.create().withArguments(
                        "argCreateFlow" to true,
                        "argPdfConvertAction" to PdfConvertService.Action.SPLIT_PDF.ordinal
                    ),
                    R.id.container,
                    addToBackStack = true
                )
            }

            cvMergePdf.setOnClickListener {
                Analytics.track("Tool click", EventParams.of("item", "merge_pdf"))
                activityOf(this)?.replaceScreen(
                    DrawerItem.CONVERT.screen.create().withArguments(
                        "argCreateFlow" to true,
                        "argPdfConvertAction" to PdfConvertService.Action.MERGE_PDF.ordinal
                    ),
                    R.id.container,
                    addToBackStack = true
                )
            }
        } else {
            cvConvertFiles.visibility = View.GONE
            cvSplitPdf.visibility = View.GONE
            cvMergePdf.visibility = View.GONE
        }

        bAppsSeeAll.visibility = View.GONE
        // setAppAction is a suspend function, so the three buttons are set up in a coroutine tied
        // to the view lifecycle; the button for the app currently running is hidden.
        lifecycleScope.launchUi {
            setAppAction(bGetPdfEditor, App.PDF_EDITOR, isPdfEditorApp())
            setAppAction(bGetCommunicatorAi, App.COMMUNICATOR_AI, false)
            setAppAction(bGetBookCover, App.WATT, currentMicroApp() == MicroApp.WATT)
        }

        // Keep the content clear of the bottom navigation
        (activity as? DrawerActivity)?.run {
            // The extra padding equals the bottom navigation height and is added only when the
            // host is a DrawerActivity.
            llContent.setPaddingBottom(llContent.paddingBottom + dimenPx(R.dimen.bottom_navigation_height))
        }
        llContent.applyInsets()
    }
    //endregion

    //region Events
    override fun onEventMainThread(event: Event) {
        // The entry point handles the event first, so its PDF commands run before the video cases
        // below.
        super<PdfEditingEntryPoint>.onEventMainThread(event)

        when (event.command) {
            "cmdMediaSelected" -> {
                // Only video and image-for-video picks carrying this fragment's hashCode as ctx
                // are taken. Clearing ctx first means that if the same event reaches this handler
                // again, as after postDelayed, the ctx test fails and no second project is opened.
                if ((event.mediaPickingFlow == MediaPickingFlow.VIDEO || event.mediaPickingFlow == MediaPickingFlow.IMAGE_FOR_VIDEO) && event.ctx == hashCode().toString()) {
                    event.ctx = null

                    postDrawerItemEvent()
                    event.postDelayed(1000L)
                    openAsVideoProject(event)
                } else if (event.mediaPickingFlow == MediaPickingFlow.REMOVE_BACKGROUND && !canRemoveBackground()) {
                    // Removing a picked photo's background is a plan's tool: a free user is offered the upgrade.
                    activity.promptUpgrade("Remove background")
                }
            }

            "cmdBrandKitElementSelected" -> {
                // Same matching as cmdMediaSelected, but only for brand kit assets.
                if ((event.mediaPickingFlow == MediaPickingFlow.VIDEO || event.mediaPickingFlow == MediaPickingFlow.IMAGE_FOR_VIDEO) && event.ctx == hashCode().toString()) {
                    // An asset without a file url is ignored and its ctx is left as it was.
                    val url = (event.data as? Asset)?.file?.url

                    if (url != null) {
                        event.ctx = null

                        postDrawerItemEvent()
                        event.postDelayed(1000L)
                        openAsVideoProject(event)
                    }
                }
            }

            "cmdExecuteAction" -> {
                // Events meant for another page end the handler here.
                if (event.page != hashCode()) return

                // Data that is not a VideoPart.Type, including null, falls through to the else
                // branch.
                when (event.data as? VideoPart.Type) {
                    VideoPart.Type.VIDEO -> {
                        val intent = activity?.let {
                            createIntent(
                                it, VideoPickerActivity::class.java,
                                "argMediaPickingFlow" to "VIDEO",
                                "argDisableOnlineOptions" to true,
                                "argOfferSeparateGifOption" to true,
                                "item" to hashCode().toString()
                            )
                        }
                        // With no activity attached, no intent is built and nothing starts.
                        if (intent != null) startActivity(intent)
                    }
                    VideoPart.Type.IMAGE -> {
                        val intent = activity?.let {
                            createIntent(
                                it, photoPickerActivity,
                                "argMediaPickingFlow" to "IMAGE_FOR_VIDEO",
                                "argOfferSeparateGifOption" to true,
                                "item" to hashCode().toString()
                            )
                        }
                        if (intent != null) startActivity(intent)
                    }
                    // A blank part creates an empty project; once it is ready, the drawer refresh
                    // is posted and the editor opens.
                    VideoPart.Type.BLANK -> {
                        activity?.apply {
                            VideoProject.new(this) {
                                postDrawerItemEvent()

                                startVideoEditor(it)
                            }
                        }
                    }
                    else -> { /* Ignore */ }
                }
            }
        }
    }
    //endregion

    //region Overrides
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super<ScreenFragment>.onRequestPermissionsResult(requestCode, permissions, grantResults)
        super<PdfEditingEntryPoint>.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Every result, whatever its resultCode, is passed as requestCode and data to the entry
     * point's onFilePicked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = onFilePicked(requestCode, data)

    override fun onResume() {
        super<ScreenFragment>.onResume()
        super<PdfEditingEntryPoint>.onResume()

        // The title is set again on each resume, so it is restored after returning from other
        // screens.
        activity?.setTitle(localizedFormat(R.string.s_tools, localizedString(R.string.app_name_full)))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<ScreenFragment>.onSaveInstanceState(outState)
        super<PdfEditingEntryPoint>.onSaveInstanceState(outState)
    }
    //endregion

    /** The picked image or video becomes the first part of a new video project, made and opened by the redirect screens. */
    private fun openAsVideoProject(event: Event) {
        // The uri is found in order: event data as a Uri, then a brand kit Asset's file url, then
        // the media path. For a brand kit pick the second applies; if none is present nothing
        // starts.
        val uri = event.data as? Uri ?: (event.data as? Asset)?.file?.url?.let(Uri::parse) ?: event.media?.path?.let(Uri::parse) ?: return
        // Any flow other than VIDEO, in practice IMAGE_FOR_VIDEO here, is sent as an image to the
        // image overlay redirect.
        val video = event.mediaPickingFlow == MediaPickingFlow.VIDEO
        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, if (video) "video/*" else "image/*")
            .setClass(requireContext(), if (video) VideoSegmentRedirectActivity::class.java else ImageOverlayRedirectActivity::class.java))
    }

    private fun postDrawerItemEvent() {
        EventBus.getDefault().post(DrawerItem.refreshEvent())
    }

    /**
     * When sameApp is true the button is hidden and gets no listener. Otherwise its label is
     * "open" if the app's package is installed and "get" if not, and a click tracks the app and
     * opens or installs it.
     */
    private suspend fun setAppAction(view: TextView, app: App, sameApp: Boolean) {
        if (sameApp) {
            view.visibility = View.GONE
        } else {
            view.setOnClickListener {
                Analytics.track("App click", EventParams.of("item", app.keyName()))
                activity?.openOrInstallApp(app, via = "home screen")
            }
            view.setTextRes(if (App.isInstalled(app.packageName, view.context)) R.string.open else R.string.get)
        }
    }

    /**
     * If projectIntent returns null the editor is not started; modify lets a caller change the
     * intent before launch. The result for request code 9100 reaches onActivityResult and so goes
     * to onFilePicked like every other result.
     */
    private fun startVideoEditor(project: VideoProject, modify: (Intent.() -> Unit)? = null) {
        val intent = projectIntent("argProjectId" to project.projectId)
        if (intent != null) {
            modify?.invoke(intent)
            startActivityForResult(intent, 9100)
        }
    }
}
