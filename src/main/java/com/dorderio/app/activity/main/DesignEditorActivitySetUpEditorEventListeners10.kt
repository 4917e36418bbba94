/*
 * Reacts to a failed save reported by the editor, which passes an optional JSON object, JSON array
 * and string. It first clears the activity's save flags and cancels the shared client pool's
 * requests. A payload without both an origin and elements is handled as a general failure: it is
 * retried on a username error or a just-recovered connection, or else a blocking dialog is shown
 * whose wording depends on the current and previous network status. A payload with both re-keys
 * licenses, then shows a shopping-cart alert or goes on to save and export.
 */
package com.dorderio.app.activity.main

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import com.dorderio.core.base.getInt
import com.dorderio.core.base.resString as string

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.collectInto
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.setSupportVisible
import com.dorderio.app.utilities.test.editor
import com.dorderio.core.util.alert
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.withButtons
import com.dorderio.menus.R

import com.dorderio.core.util.activeNetworkCapabilities
import com.dorderio.core.util.activeNetworkInfo
import com.dorderio.core.util.hasWifi
import com.dorderio.core.util.networkStatus

import com.dorderio.core.util.Logger

import com.dorderio.core.util.logDebug

import o.DismissListener

import org.json.JSONArray
import org.json.JSONObject

/**
 * Handles a failed save reported by the editor: fixes up license IDs, retries, or tells the user what went wrong.
 */
class DesignEditorActivitySetUpEditorEventListeners10(val activity: DesignEditorActivity) : ((JSONObject?, JSONArray?, String?) -> Unit) {
    override fun invoke(p1: JSONObject?, p2: JSONArray?, p3: String?) {
        // Read before autosaveBlocked is cleared below; it is passed to every automatic retry, and
        // in the elements branch it decides whether a stopped activity only logs instead of
        // exporting.
        val dismissedBlocker = !activity.autosaveBlocked
        activity.savedSuccessfully = false
        activity.pendingSave = false
        activity.autosaveBlocked = false
        activity.pendingFlow = null
        FirestarterK.clientPool.cancelAll()
        activity.resetSaveState()
        // The message prefers the object's error field, then the array's text, then the plain
        // string; it stays null when all three are absent.
        val message = p1?.optStringOrNull("error") ?: p2?.toString() ?: p3

        val networkStatus = activity.networkStatus
        val online = "(online)" in networkStatus
        val slow = "(SLOW!)" in networkStatus

        logDebug("NETWORK STATUS: ", networkStatus)

        // A payload lacking an origin string or an elements key counts as a general save failure;
        // only one carrying both goes to the license branch.
        if (p1 == null || p1.optStringOrNull("origin") == null || !p1.has("elements")) {
            // A missing-username error is retried through retryUsernameSave only while the
            // username dialog has not been shown, so later ones fall through to the network
            // handling.
            if (!activity.usernameDialogShown && message != null && "Username could not be found" in message) {
                activity.retryUsernameSave("EDITOR page: save") {
                    activity.autosave(dismissedBlocker)
                }
            } else {
                // A status that differs from the one recorded at the last successful save, and is
                // online and not slow, means the connection just recovered, so the save is retried
                // silently with no dialog.
                if (online && !slow && networkStatus != activity.lastNetworkStatus) {
                    activity.autosave(dismissedBlocker)
                } else {
                    // Online counts only if it holds both now and at the last successful save;
                    // slow counts if either reading was slow, so one slow reading selects the
                    // connection-loss wording.
                    val wasOnline = online && "(online)" in activity.lastNetworkStatus
                    val wasSlow = slow || "(SLOW!)" in activity.lastNetworkStatus

                    val project = activity.project
                    // Pages are looked up only when contact is already blocked, so
                    // informAmbientModeSave is false otherwise; currentPageNumber is one-based,
                    // and getOrNull gives null for page 0 or past the end.
                    val pages = if (activity.contactBlocked) project?.pages else null
                    val page = pages?.getOrNull(activity.currentPageNumber - 1)

                    // The design counts as stored locally if the stored version is at least the one being saved
                    val informAmbientModeSave =
                            activity.contactBlocked &&
                                    project != null &&
                                    pages != null &&
                                    page != null &&
                                    prefs.getInt("prefsKeyLatestVersionStoredForId_${page.pageId}") >= activity.savedVersion

                    setSupportVisible(activity, false)
                    activity.setSaving(true)

                    // An offline or slow reading picks the lost-connection title; otherwise the
                    // trouble-saving title is used.
                    val dialogTitle = string(
                        if (!wasOnline || wasSlow)
                            R.string.you_have_lost_your_internet_connection
                        else
                            R.string.we_are_having_trouble_saving_your_project
                    )

                    // When the page is stored locally only that reassurance is shown; otherwise
                    // the text is the do-not-close line, an advice line and the return-and-save
                    // line joined by newlines, and offline the advice is empty, leaving a blank
                    // middle line.
                    val dialogMessage =
                        if (informAmbientModeSave)
                            string(R.string.but_your_design_was_successfully_stored_locally_on_your_device_etc)
                        else
                            string(R.string.do_not_close_the_app_etc) + "\n" +
                                when {
                                    !wasOnline ->
                                        ""
                                    wasSlow ->
                                        "${string(R.string.we_strongly_advice_against_using_edge_or_gprs)} ${string(R.string.please_connect_to_a_wifi_network_etc)}"
                                    !activity.hasWifi -> {
                                        string(R.string.please_connect_to_a_wifi_network_etc)
                                    }
                                    else -> {
                                        // Before API 23 a connected, available legacy network of
                                        // proxy or VPN type counts; from API 23 a validated
                                        // network lacking NET_CAPABILITY_NOT_VPN counts, meaning
                                        // it runs over a VPN.
                                        val systemVPNsOrProxies =
                                                activity.activeNetworkInfo?.isConnected == true && (
                                                        Build.VERSION.SDK_INT < 23 && activity.activeNetworkInfo?.run { isAvailable && (type == ConnectivityManager.TYPE_PROXY || type == ConnectivityManager.TYPE_VPN) } == true ||
                                                        Build.VERSION.SDK_INT >= 23 && activity.activeNetworkCapabilities?.run { hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) && !hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) } == true)

                                        if (systemVPNsOrProxies)
                                            string(R.string.please_try_turning_off_any_vpns_or_proxies)
                                        else
                                            string(R.string.please_confirm_your_wifi_is_working_etc)
                                    }
                                } +
                                "\n" +
                                string(R.string.finally_return_here_and_tap_save_to_prevent_losing_all_your_work)

                    // Save is always offered; Exit only when the design is stored locally; Help
                    // only for a non-network failure once contact is already blocked or
                    // savedVersion is -1 or lower.
                    val dialog = activity.alert(dialogMessage, dialogTitle) {
                        positive(R.string.save) {
                            activity.autosave(false)
                        }

                        if (informAmbientModeSave) {
                            negative(R.string.exit) {
                                activity.finish()
                            }
                        }

                        // A network-caused failure never offers Help; the first one with a saved
                        // version blocks contact, which also lets the next failure check for a
                        // locally stored copy.
                        if (!wasOnline || wasSlow) {
                            Logger.warning("User blocked from contacting us with saving_issue, network status $networkStatus${if (networkStatus != activity.lastNetworkStatus) " changed from ${activity.lastNetworkStatus}" else ""}")

                            if (!activity.contactBlocked && activity.savedVersion > -1) {
                                activity.contactBlocked = true

                                Logger.info("User blocked from contacting us with saving_issue until saving fails with non-network related error")
                            }
                        } else {
                            // For other failures the first one with a saved version blocks contact
                            // without Help, so Help appears from the next such failure on, or at
                            // once when savedVersion is -1 or lower.
                            if (!activity.contactBlocked && activity.savedVersion > -1) {
                                activity.contactBlocked = true

                                Logger.info("User blocked from contacting us with saving_issue until saving fails again")
                            } else {
                                neutral(R.string.help) {
                                    activity.contactSupport("saving_issue", message)
                                }
                            }
                        }
                    }.withButtons(
                        editor.button.save.key,
                        editor.button.exit.key,
                        editor.button.help.key
                    )

                    // The alert builder may return null; a shown dialog is kept as blockingDialog,
                    // cannot be dismissed by tapping outside or pressing back, and gets a
                    // DismissListener built on this handler.
                    dialog?.let {
                        activity.blockingDialog = it
                        it.setCanceledOnTouchOutside(false)
                        it.setCancelable(false)
                        it.setOnDismissListener(DismissListener(this))
                    }

                    // The dialog is built even while stopped; only showSaveAlert is skipped, and
                    // it may block only when the local-storage message applies.
                    if (!activity.stopped)
                        activity.showSaveAlert(dialogTitle, dialogMessage, allowBlock = informAmbientModeSave)
                }
            }
        } else {
            if (activity.licenses.isEmpty()) {
                Logger.report(Exception("INVALID SAVING ERROR $p1"))
                activity.loadLicenses {
                    activity.autosave(dismissedBlocker)
                }
            } else {
                // The linked set drops duplicate id and external-id pairs while keeping element
                // order; elements missing either field map to null.
                val pendingLicenses = LinkedHashSet<Pair<String, String>>()
                p1.getJSONArray("elements").collectInto(pendingLicenses) {
                    val id = it.optStringOrNull("id")
                    val externalId = it.optStringOrNull("externalId")
                    if (id != null && externalId != null) {
                        id to externalId
                    } else {
                        null
                    }
                }

                activity.licenses.apply {
                    for (idExternalIdPair in pendingLicenses) {
                        val id = idExternalIdPair.first
                        val externalId = idExternalIdPair.second
                        // A pair is handled only when the license under id does not already carry
                        // id as its license ID; an absent key counts as a mismatch.
                        if (get(id)?.licenseId != id) {
                            // Re-key the license stored under another key whose license ID matches the external ID
                            entries.singleOrNull { externalId == it.value.licenseId }?.let { match ->
                                val key = match.key
                                val value = match.value
                                // Reached only for a single match, since singleOrNull gives null
                                // for zero or several; e.g. pair (b, x) with {a: licenseId x}
                                // becomes {b: licenseId x}, while a match already under b is left
                                // alone.
                                if (key != id) {
                                    remove(key)
                                    this[id] = value
                                }
                            }
                        }
                    }
                }

                // The save action is mapped to ExportFlow by enum name; a name ExportFlow lacks
                // makes valueOf throw, which is logged and yields null.
                val actionOnSave = activity.actionOnSave
                val flowOnSave = actionOnSave?.let {
                    try {
                        ExportFlow.valueOf(it.name)
                    } catch (e: Throwable) {
                        Logger.error(e)

                        null
                    }
                }

                // Saving state is set on every path; a visible activity gets the shopping-cart
                // alert, a stopped one that was not autosave-blocked only logs, and a stopped one
                // that was blocked saves and exports with the mapped flow.
                activity.setSaving(true)
                if (!activity.stopped) {
                    activity.showSaveAlert(
                        string(R.string.shopping_cart),
                        string(R.string.unable_to_autosave_your_project_with_items_in_your_shopping_cart)
                    )
                } else if (dismissedBlocker) {
                    Logger.debug("Editor autosave blocked by shopping cart widget")
                } else {
                    activity.saveAndExport(flowOnSave)
                }
            }
        }
    }
}
