package com.dorderio.app.activity.main

import android.view.View
import android.view.ViewGroup
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.toJsonBody
import com.dorderio.core.util.Logger
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toast
import com.dorderio.core.util.withArgs
import com.dorderio.menus.R
import com.google.android.material.snackbar.Snackbar
import com.google.gson.reflect.TypeToken
import de.greenrobot.event.EventBus
import models.DownloadStatus
import models.PrintOrder
import org.json.JSONArray
import org.json.JSONObject
import web.callEditor
import java.io.File
import java.lang.ref.WeakReference
import java.net.URL
import java.util.WeakHashMap

/**
 * The editor's print-ready flow: the page opens the pages to print ("printing.opened", handled by
 * DesignEditorActivityStartPrintFlow2), then each step (image quality, bleed, proof) shows as a
 * pull-out in the editor panel and sends its checks to the page or the server.
 */
class PrintFlow(activity: DesignEditorActivity) {
    private val activityRef = WeakReference(activity)
    var job: Any? = null
    var order: PrintOrder = PrintOrder()
    var pages = IntArray(0)
    var orderPages: List<Long>? = null
    var attempts = 0
    var mirrorEdges = false

    fun onEventMainThread(event: Event) {
        val activity = activityRef.get() ?: return
        val web = activity.webView
        when (event.name) {
            "cmdPrintStepDone" -> DesignEditorActivity.PrintStep.values().getOrNull((activity.currentPrintStep?.ordinal ?: -1) + 1)
                ?.let { activity.goToPrintStep(it) }
            "cmdCancelPrintFlow" -> activity.endPrintFlow()
            "cmdCheckImageQuality" -> { Event("cmdCheckImageQualityStarted").post(); web?.callEditor("printing.checkImages", event.id?.toString()) }
            "cmdCheckBleed" -> web?.callEditor("printing.checkBleed", event.number.toString())
            "cmdPrintMirrorEdges" -> { mirrorEdges = event.text == "true"; web?.callEditor("printing.mirrorEdges", event.text) }
            "cmdCheckProof" -> downloadProof()
            "cmdSetPullOutPickerHeight" -> activity.editorActionContainer?.run { layoutParams?.height = event.number; requestLayout() }
        }
    }

    /** The proof: the server renders the ordered pages as a PDF, which is downloaded to the cache. */
    private fun downloadProof() {
        val activity = activityRef.get() ?: return
        val body = JSONObject().put("id", activity.project?.encodedId).put("format", "pdf")
            .put("pages", JSONArray().apply { pages.forEach { put(it) } }).put("mirror_edges", mirrorEdges)
        FirestarterK<JSONObject>(activity, "design/export", body.toJsonBody()) { response ->
            val url = response.result?.optString("url")?.takeIf { it.isNotEmpty() }
                ?: return@FirestarterK Event("cmdPrintPdfDownloadFail", data = DownloadStatus(activity.getString(R.string.terrible_failure))).post()
            Thread {
                val file = File(activity.cacheDir, "print-proof-${order.id}.pdf")
                val ok = runCatching { URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } } }.isSuccess
                activity.runOnUiThread {
                    if (ok) Event("cmdPrintPdfDownloaded", url, -1, file.path, order).post()
                    else Event("cmdPrintPdfDownloadFail", data = DownloadStatus(activity.getString(R.string.terrible_failure), url = url)).post()
                }
            }.start()
        }
    }
}

private val printFlows = WeakHashMap<DesignEditorActivity, PrintFlow>()

val DesignEditorActivity.printFlow: PrintFlow
    get() = printFlows.getOrPut(this) { PrintFlow(this) }

/** The print request waiting for the page's answer, or null. */
var DesignEditorActivity.printJob: Any?
    get() = printFlow.job
    set(value) { printFlow.job = value }

/** The panel the print steps show in. */
val DesignEditorActivity.editorActionContainer: ViewGroup?
    get() = findViewById(R.id.flEditorPanel)

fun DesignEditorActivity.editorActionContainerHeight(): Int = (resources.displayMetrics.heightPixels * 0.4f).toInt()

fun DesignEditorActivity.hasDetailedEditorAction(): Boolean = currentPrintStep != null

fun DesignEditorActivity.setEditorControlsVisible(visible: Boolean) {
    findViewById<View>(R.id.llElementPanel)?.visibility = if (visible) View.VISIBLE else View.GONE
    findViewById<View>(R.id.rlEditorAction)?.visibility = if (visible) View.GONE else View.VISIBLE
}

fun DesignEditorActivity.showPrintReadyHint() = toast(R.string.get_print_ready)

/** Three tries; after that the user is asked to try again later. */
fun DesignEditorActivity.canRetryPrinting(): Boolean = printFlow.attempts < 3

/** The order the page answered with ("order" of the print data). */
fun DesignEditorActivity.applyPrintData(dataJson: JSONObject?) {
    printFlow.order = (dataJson?.optJSONObject("order") ?: dataJson)?.toString()?.fromJson(object : TypeToken<PrintOrder>() {}) ?: PrintOrder()
    printFlow.mirrorEdges = dataJson?.optBoolean("mirror_edges") == true
}

/** Opens the print flow for [printPages] (zero-based page indexes) and the ordered page ids. */
fun DesignEditorActivity.startPrintFlow(printPages: IntArray, printOrderPages: List<Long>?) {
    val flow = printFlow
    flow.attempts++
    flow.pages = printPages
    flow.orderPages = printOrderPages
    flow.job = printPages
    if (!EventBus.getDefault().isRegistered(flow)) EventBus.getDefault().register(flow)
    eventHandlers["printing.opened"] = DesignEditorActivityStartPrintFlow2(this, printOrderPages, printPages)
    // The page's answers to the step checks: image quality passed or not; the bleed is fine.
    eventHandlers["printing.images"] = { jo, _, _ -> Event("cmdCheckImageQualityFinished", flag = jo?.optBoolean("passed") == true).send() }
    eventHandlers["printing.bleed"] = { jo, _, _ -> if (jo?.optBoolean("ok") == true) Event("cmdPrintStepDone", "BLEED").send() }
    webView?.callEditor("printing.open", JSONArray().apply { printPages.forEach { put(it) } }.toString())
}

/** Shows the pull-out of [step] in the editor panel. */
fun DesignEditorActivity.goToPrintStep(step: DesignEditorActivity.PrintStep) {
    currentPrintStep = step
    val flow = printFlow
    val screen = when (step) {
        DesignEditorActivity.PrintStep.IMAGES -> Screen.PULL_OUT_PRINT_IMAGES
        DesignEditorActivity.PrintStep.BLEED -> Screen.PULL_OUT_PRINT_BLEED
        DesignEditorActivity.PrintStep.PROOF -> Screen.PULL_OUT_PRINT_PROOF
    }
    showFragment(screen.create().withArgs(
        "argPrintOrder" to flow.order.toJson(),
        "argPrintStepCurrent" to step.ordinal + 1,
        "argPrintStepTotal" to DesignEditorActivity.PrintStep.values().size,
        "argPrintMirrorEdges" to flow.mirrorEdges
    ), R.id.flEditorPanel)
}

/** Leaves the print flow: the step pull-out closes and the editor controls come back. */
fun DesignEditorActivity.endPrintFlow() {
    currentPrintStep = null
    printJob = null
    EventBus.getDefault().unregister(printFlow)
    supportFragmentManager.findFragmentById(R.id.flEditorPanel)?.let { supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss() }
    setEditorControlsVisible(true)
    Logger.log("editor.printing.closed")
}

fun DesignEditorActivity.showSnackbar(text: CharSequence, color: Int, actionText: CharSequence?, onAction: () -> Unit): Snackbar =
    Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_INDEFINITE).apply {
        view.setBackgroundColor(color)
        if (actionText != null) setAction(actionText) { onAction() }
        show()
    }
