/*
 * Polls stored PDF import and convert statuses and shows notifications for them. Each pass reads
 * both JSON statuses from user preferences and parses them, falling back to a de-duplicating retry
 * when the JSON has duplicate keys. The loop ends when neither status has updates, when there is
 * no toolbar activity, or when the notification call returns false. Otherwise it waits pollDelay
 * and reads the preferences again.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.model.ProcessingStatus
import com.dorderio.app.utilities.notifyPdfStatus
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.base.gson
import com.dorderio.core.util.Logger
import com.dorderio.core.util.toJsonString
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

suspend fun PdfEditingEntryPoint.checkForPdfNotifications() {
    // Keeps polling while either stored status still needs attention
    while (true) {
        // When ignoresImportStatus() is true, the import status is treated as null, so only the
        // convert status can keep the loop running.
        val importStatus: ProcessingStatus? = if (!ignoresImportStatus()) {
            with(userPrefs()) {
                try {
                    // A missing key and the literal "{}" both count as no status.
                    getString("prefsKeyPdfImportStatus", null)?.takeIf { it != "{}" }?.let {
                        parseStatus<ProcessingStatus>(it)
                    }
                } catch (ecc: CancellationException) {
                    throw ecc
                } catch (th: Throwable) {
                    Logger.log(6, th)
                    null
                }
            }
        } else
            null

        val convertStatus: ProcessingStatus? = with(userPrefs()) {
            try {
                getString("prefsKeyConvertStatus", null)?.takeIf { it != "{}" }?.let {
                    parseStatus<ProcessingStatus>(it)
                }
            } catch (ecc: CancellationException) {
                throw ecc
            } catch (th: Throwable) {
                Logger.log(6, th)
                null
            }
        }

        // A null status counts as having no updates, so two null statuses end polling at once.
        if (importStatus?.hasUpdates() == true || convertStatus?.hasUpdates() == true) {
            // Without a toolbar activity nothing can be shown, so polling stops instead of
            // waiting.
            val activity = toolbarActivity() ?: break

            // A true result waits pollDelay and re-reads both preferences on the next pass; a
            // false result stops polling.
            if (notifyPdfStatus(activity, importStatus, convertStatus, true))
                delay(PdfEditingEntryPoint.pollDelay)
            else
                break
        } else
            break
    }
}

/**
 * Must be inline and reified so the TypeToken captures the real T. Returns null and reports the
 * failure whenever parsing fails, except for cancellation, which is rethrown.
 */
private inline fun <reified T> parseStatus(string: String): T? {
    val type: Type = object : TypeToken<T>() {}.type
    return try {
        gson.fromJson<T>(string, type)
    } catch (ecc: CancellationException) {
        throw ecc
    } catch (th: Throwable) {
        // Only a JsonSyntaxException whose message mentions a duplicate key is retried, by parsing
        // to a generic value, re-serialising it with toJsonString and parsing that as T; every
        // other error is reported and gives null.
        if (th is JsonSyntaxException && th.message?.contains("duplicate key") == true) {
            Logger.warn(Exception("Duplicate JSON key, falling back to remove duplicates and retry", th))

            try {
                gson.fromJson(string, object : TypeToken<Any>() {})?.toJsonString()?.let {
                    gson.fromJson<T>(it, type)
                }
            } catch (ecc: CancellationException) {
                throw ecc
            } catch (th: Throwable) {
                Logger.report(Exception("$type cannot be deserialized from $string", th))

                null
            }
        } else {
            Logger.report(Exception("$type cannot be deserialized from $string", th))

            null
        }
    }
}
