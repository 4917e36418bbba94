/*
 * Ports stored preferences from older app versions into their current keys and formats, based on
 * the version code saved by the last run. portLegacyPreferences reads that code and runs each step
 * whose threshold for the current app variant lies above it. The variants are isDorderioApp,
 * isZeroPdfApp, the pdfPaid flavor and isBrandKitApp. It then stores 455, so later launches skip
 * the steps. It writes to both the default preferences and the per-user userPrefs, and hands
 * per-key format flag moves to portLegacyFormatPreference. portLegacyUserData does the user-scoped
 * parts, each guarded by its own done flag.
 */
package com.dorderio.app.utilities

import android.content.SharedPreferences
import android.util.Base64
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Project
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.*
import com.dorderio.menus.BuildConfig
import com.dorderio.menus.R
import com.google.gson.reflect.TypeToken
import com.onesignal.OneSignal
import com.dorderio.core.base.Preferences
import com.dorderio.core.base.appStorageDir
import com.dorderio.core.base.prefs as defaultPreferences
import com.dorderio.core.base.editor
import com.dorderio.core.base.isFlagSet as getBooleanPref
import com.dorderio.core.base.getInt as getIntPref
import com.dorderio.core.base.getInt as getIntPrefByKey
import com.dorderio.core.base.longValue as getLongPref
import com.dorderio.core.base.getString as getStringPref
import com.dorderio.core.base.loadStringSet as getStringSetPref
import com.dorderio.core.base.removePref
import core.secretSeed
import com.dorderio.core.base.set as setBooleanPref
import com.dorderio.core.base.set as setIntPref
import com.dorderio.core.base.set as setJsonListPref
import com.dorderio.core.base.set as setLongPref
import com.dorderio.core.base.set as setStringPref
import com.dorderio.app.model.LayoutFormat
import com.dorderio.core.util.logException
import com.dorderio.core.util.logThrowable
import java.io.File
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray

/**
 * Moves one "userPrefsKeyFormatEnabled" flag to the matching "userPrefsKeyFormatSectionEnabled"
 * key through the given editor, which the caller commits or applies. Keys without that prefix are
 * ignored.
 */
fun portLegacyFormatPreference(
    editor: SharedPreferences.Editor,
    key: String,
    value: Any?,
    disableFormats: Boolean
) {
    // The suffix is computed before the prefix check, but it is only used when the key has the
    // prefix. For example, "userPrefsKeyFormatEnabledflyers" gives "flyers".
    val suffix = key.drop("userPrefsKeyFormatEnabled".length)

    if (key.startsWith("userPrefsKeyFormatEnabled")) {
        // When disableFormats is set, every suffix is moved except those starting with
        // "wattpad_cover" and the two listed numeric suffixes, which keep their old key.
        if (disableFormats && !suffix.startsWith("wattpad_cover") && suffix !in listOf(
                "22722",
                "8517"
            )
        ) {
            editor.remove(key)
            // The new flag is true unless the old value was exactly false, so a null or
            // non-Boolean old value becomes true.
            editor.putBoolean("userPrefsKeyFormatSectionEnabled$suffix", value != false)
        } else if (!disableFormats) when (suffix) {
            "business_cards",
            "album_covers",
            "invitations",
            "social_posts",
            "flyers",
            "adverts",
            "social_headers",
            "greeting_cards",
            "stationery",
            "docs",
            "presentations",
            "book_album_covers",
            "resumes",
            "planners",
            "price_lists",
            "magazines" -> {
                // Without disableFormats, only the listed section names are moved. The four names
                // below and any unlisted suffix stay under the old key.
                editor.remove(key)
                editor.putBoolean("userPrefsKeyFormatSectionEnabled$suffix", value != false)
            }
            "posters",
            "web_banners",
            "logo",
            "certificates" -> {
                // Left as they are
            }
        }
    }
}

/**
 * Runs every legacy port step for upgrades from an older stored version code, then records 455 as
 * the current code.
 */
fun Dorderio.portLegacyPreferences() {
    val prefs = defaultPreferences()
    val userPrefs = userPrefs

    // Older runs may have stored the version code as an Int. Reading it as a Long then throws
    // ClassCastException, and the Int read is used instead.
    val lastVersion = try { prefs.getLongPref(R.string.key_version_code) }
    catch (e: ClassCastException) {
        e.logException()
        prefs.getIntPref(R.string.key_version_code).toLong()
    }

    // A stored code of 0 or below skips every step in this block, so only the final bookkeeping
    // below runs.
    if (lastVersion > 0L) {
        // Exactly one of the three password branches runs. Below 59 the password is copied as
        // stored. From 59 to 65 it is decrypted. Otherwise it is re-saved when the variant
        // threshold applies.
        if (isDorderioApp && lastVersion < 59) {
            if (userEmail.isNotEmpty())
                userPrefs.setBooleanPref("prefsKeyIsBrandKitSetup", prefs.getBooleanPref("prefsKeyIsBrandKitSetup"))

            if (prefs.contains("password"))
                password = prefs.getStringPref("password")
        } else if (isDorderioApp && lastVersion < 66) {
            val pwd = prefs.getStringPref("password")

            if (pwd.isNotEmpty()) {
                try {
                    // The key text is the Base64 form of secretSeed without its last three
                    // characters. The dropped tail includes the line break that Base64.DEFAULT
                    // appends.
                    val phk = Base64.encodeToString(secretSeed.toByteArray(), Base64.DEFAULT)
                    var ph = phk.substring(0, phk.length - 3)
                    // Keeping only the last 16 characters, or left-padding with X up to 16, gives
                    // 16 ASCII bytes. That is a 128-bit AES key, and the same bytes are reused as
                    // the IV.
                    if (ph.length > 16) {
                        ph = ph.substring(ph.length - 16)
                    } else {
                        // Pad the left if there are insufficient characters
                        while (ph.length < 16) ph = "X$ph"
                    }

                    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                    val keyspec = SecretKeySpec(ph.toByteArray(), "AES")
                    val ivspec = IvParameterSpec(ph.toByteArray())
                    cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec)
                    // key_plne is the number of ciphertext bytes passed to update. It also sizes
                    // the output buffer through getOutputSize.
                    val pln = prefs.getIntPrefByKey("key_plne")
                    val plainText = ByteArray(cipher.getOutputSize(pln))
                    // The stored text is Base64-decoded with two padding characters and a line
                    // break appended first.
                    val ptLength: Int = cipher.update(Base64.decode("$pwd==\n", Base64.DEFAULT), 0, pln, plainText, 0)
                    cipher.doFinal(plainText, ptLength)
                    // Only the first key_pln characters are kept as the password, which discards
                    // the rest of the output buffer.
                    val userPwd = plainText.toString(Charsets.UTF_8).substring(0, prefs.getIntPrefByKey("key_pln"))
                    password = userPwd
                } catch (t: Throwable) {
                    // Any failure, including a bad key length or bad padding, is logged, and the
                    // password is not assigned.
                    logThrowable(6, t)
                }
            }
        } else if (prefs.contains("password") && when {
            isDorderioApp -> lastVersion < 319
            BuildConfig.FLAVOR == "pdfPaid" -> lastVersion < 5
            isZeroPdfApp -> lastVersion < 5317
            isBrandKitApp -> lastVersion < 16
            else -> false
        }) {
            // Store the password again through its setter
            password = password
        }

        // Custom formats stored as a JSON array of objects with short field names are rebuilt as
        // LayoutFormat objects and saved through setCustomFormats.
        if (isDorderioApp && lastVersion < 62 && userEmail.isNotEmpty() && userPrefs.contains(
                "userPrefsKeyCustomFormats"
        )) {
            val customFormats = ArrayList<LayoutFormat>()

            // The try block yields null on success or the caught Throwable. One malformed object
            // aborts the whole list, so setCustomFormats is never called with a partial list.
            val error = try {
                val array = JSONArray(userPrefs.getStringPref("userPrefsKeyCustomFormats"))

                for (i in 0 until array.length()) {
                    val o = array.getJSONObject(i)
                    LayoutFormat().apply {
                        id = o.getLong("a")
                        name = o.getString("b")
                        description = o.getString("c")
                        format = o.getString("e")
                        // JSON numbers are read as doubles and narrowed to Float for width and
                        // height.
                        width = o.getDouble("f").toFloat()
                        height = o.getDouble("g").toFloat()
                        pageCount = o.getInt("j")
                        isEditable = true
                    }.let {
                        customFormats.add(it)
                    }
                }

                setCustomFormats(customFormats)
                null
            } catch (t: Throwable) {
                logThrowable(6, t)
                t
            }

            // Stored formats are only dropped when they could not be ported
            if (error != null)
                userPrefs.removePref("userPrefsKeyCustomFormats")
        }

        if (isDorderioApp && lastVersion < 70 && userEmail.isNotEmpty()) {
            userPrefs.setBooleanPref("prefsKeyDoNotShowImageLicenseDisclaimer", prefs.getBooleanPref("prefsKeyDoNotShowImageLicenseDisclaimer"))
            userPrefs.setBooleanPref("prefsKeyHasCreatedABook", prefs.getBooleanPref("prefsKeyHasCreatedABook"))
        }

        if (isDorderioApp && lastVersion < 94)
            prefs.removePref("prefsKeyInvalidOrderIds")

        // Seeds the pending language and country codes and moves the social flags from userPrefs
        // to the default preferences.
        if (isDorderioApp && lastVersion < 96) {
            val localeCode = Locale.getDefault().toLanguageCode()
            userPrefs.setStringPref("prefsKeyPendingLanguageCode", localeCode)
            val countryId = prefs.getStringPref("country_id")
            if (countryId.isNotEmpty())
                userPrefs.setStringPref("prefsKeyPendingCountryCode", countryId)

            // Each flag is copied before its userPrefs key is removed below. Reversing the order
            // would copy the default value instead.
            prefs.setBooleanPref("prefsKeyFacebookLiked", userPrefs.getBooleanPref("prefsKeyFacebookLiked"))
            prefs.setBooleanPref("prefsKeyFacebookShared", userPrefs.getBooleanPref("prefsKeyFacebookShared"))
            prefs.setBooleanPref("prefsKeyInstagramLiked", userPrefs.getBooleanPref("prefsKeyInstagramLiked"))
            prefs.setBooleanPref("prefsKeyInstagramShared", userPrefs.getBooleanPref("prefsKeyInstagramShared"))
            prefs.setBooleanPref("prefsKeyTwitterFollowing", userPrefs.getBooleanPref("prefsKeyTwitterFollowing"))
            prefs.setBooleanPref("prefsKeyTwitterShared", userPrefs.getBooleanPref("prefsKeyTwitterShared"))
            prefs.setBooleanPref("prefsKeyMiscInvited", userPrefs.getBooleanPref("prefsKeyMiscInvited"))

            userPrefs.removePref("prefsKeyFacebookLiked")
            userPrefs.removePref("prefsKeyFacebookShared")
            userPrefs.removePref("prefsKeyInstagramLiked")
            userPrefs.removePref("prefsKeyInstagramShared")
            userPrefs.removePref("prefsKeyTwitterFollowing")
            userPrefs.removePref("prefsKeyTwitterShared")
            userPrefs.removePref("prefsKeyMiscInvited")
        }

        // Copies the old "email" value to "user_email". A failure is only logged, and "email" is
        // left in place either way.
        if (prefs.contains("email") && when {
                isDorderioApp -> lastVersion < 99
                BuildConfig.FLAVOR != "pdfPaid" && isZeroPdfApp -> lastVersion < 12
                else -> false
            }) {
            try {
                prefs.setStringPref("user_email", prefs.getStringPref("email"))
            } catch (t: Throwable) {
                logThrowable(6, t)
            }
        }

        // Applies only to upgrades from 96 through 99 inclusive. It strips one pair of surrounding
        // double quotes from the four code values and reformats both country codes.
        if (isDorderioApp && lastVersion in 96..99) {
            userPrefs.setStringPref("prefsKeyPendingLanguageCode", userPrefs.getStringPref("prefsKeyPendingLanguageCode").removeSurrounding("\""))
            userPrefs.setStringPref("prefsKeyPendingCountryCode", userPrefs.getStringPref("prefsKeyPendingCountryCode").removeSurrounding("\"").formatCountryCode())
            prefs.setStringPref("language_code", prefs.getStringPref("language_code").removeSurrounding("\""))
            prefs.setStringPref("country_id", prefs.getStringPref("country_id").removeSurrounding("\"").formatCountryCode())
        }

        if (isDorderioApp && userPrefs.contains("prefsKeyDetails") && lastVersion < 201)
            Cache.importFormats(JSONArray(userPrefs.getStringPref("prefsKeyDetails")), userPrefs)

        if (prefs.contains("s3_secret"))
            prefs.removePref("s3_secret")

        // Clears the push-registered flag, so registration state is set again from scratch.
        if (when {
                isDorderioApp -> lastVersion < 314
                BuildConfig.FLAVOR != "pdfPaid" && isZeroPdfApp -> lastVersion < 5314
                isBrandKitApp -> lastVersion < 12
                else -> false
            }) {
            prefs.setBooleanPref("prefsKeyPushRegistered", false)
        }

        if (when {
                isDorderioApp -> lastVersion < 212
                BuildConfig.FLAVOR != "pdfPaid" && isZeroPdfApp -> lastVersion < 209
                else -> false
            }) {
            userPrefs.removePref("prefsKeyCancelledInApp")
        }

        // For the non-paid PDF variant, codes below 5000 are compared by their last three digits.
        // For example, 4218 gives 218 < 221, so the step runs, while 4230 gives 230 and does not.
        if (when {
                isDorderioApp -> lastVersion < 242
                BuildConfig.FLAVOR != "pdfPaid" && isZeroPdfApp -> lastVersion < 5000 && lastVersion % 1000 < 221
                else -> false
            }
        ) {
            // commit writes synchronously, so the removals are on disk before the later steps read
            // the preferences.
            prefs.editor().remove("monthlyFreeTrial").remove("annualFreeTrial").commit()
        }

        if (BuildConfig.FLAVOR != "pdfPaid" && isZeroPdfApp && lastVersion < 5000 && lastVersion % 1000 < 222) {
            val editor = userPrefs.editor()
            var removed = false
            // Collects the keys first and commits only if at least one matched isUserPrefKey,
            // which avoids an empty write.
            userPrefs.all.keys.asSequence().filter(::isUserPrefKey).forEach {
                editor.remove(it)
                removed = true
            }
            if (removed)
                editor.commit()
        }

        if (userPrefs.getBooleanPref("prefsKeyHasBrandKitImages") && when {
                isDorderioApp -> lastVersion < 249
                BuildConfig.FLAVOR != "pdfPaid" && isZeroPdfApp -> lastVersion < 5000 && lastVersion % 1000 < 229
                else -> false
            }
        ) {
            // For users with brand kit images, the photo picker's last tab is stored as 2.
            userPrefs.setIntPref("prefsKeyLastTabFor_" + Screen.PULL_OUT_PHOTO_PICKER, 2)
        }

        if (isLoggedIn && when {
                isDorderioApp -> lastVersion == 300L
                BuildConfig.FLAVOR != "pdfPaid" && isZeroPdfApp -> lastVersion == 5300L
                else -> false
            }
        ) {
            userPrefs.removePref("prefsKeyOfferingDiscount")
        }

        if (isLoggedIn && isBrandKitApp && lastVersion < 2)
            // Re-stores the video project ids, which were previously kept as a string set, as a
            // JSON list under the same key.
            userPrefs.setJsonListPref(
                "prefsKeyVideoProjects",
                userPrefs.getStringSetPref("prefsKeyVideoProjects").toList(),
                object : TypeToken<List<String>>() {}
            )

        if (isLoggedIn && when {
                isDorderioApp -> lastVersion < 305
                BuildConfig.FLAVOR != "pdfPaid" && isZeroPdfApp -> lastVersion < 5306
                else -> false
            }) {
            // A malformed companies string is logged and skipped, so the remaining steps still
            // run.
            try {
                val companiesJsonString = prefs.getStringPref("prefsKeyCompaniesJsonString")
                if (companiesJsonString.isNotEmpty())
                    parseCompanies(JSONArray(companiesJsonString))
            } catch (t: Throwable) {
                logThrowable(6, t)
            }
        }

        if (!isLoggedIn && when {
                isDorderioApp -> lastVersion < 316
                BuildConfig.FLAVOR == "pdfPaid" -> lastVersion < 3
                isZeroPdfApp -> lastVersion < 5315
                isBrandKitApp -> lastVersion < 14
                else -> false
            }) {
            if (prefs.getStringPref("user_email").isNotEmpty()) {
                // Runs only for logged-out installs that still have a stored user_email.
                OneSignal.N(true)
                OneSignal.i(false)
            }
        }

        if (when {
                isDorderioApp -> lastVersion < 321
                BuildConfig.FLAVOR == "pdfPaid" -> lastVersion < 5
                isZeroPdfApp -> lastVersion < 5317
                isBrandKitApp -> lastVersion < 18
                else -> false
            }) {
            val disableFormats = shouldDisableFormats()

            // Brand kit apps never get this flag. Other apps get it when the user is not a team
            // member, is a guest, or formats are to be disabled.
            if (!isBrandKitApp && (!isTeamMember() || isGuestUser() || disableFormats))
                prefs.setBooleanPref("prefsKeyLegacyPortDisabledFormats", true)

            // Every entry of guestPrefs is visited. Format order keys are dropped, and the rest go
            // through portLegacyFormatPreference with the same editor.
            val guestPrefs = Preferences.getNamedPreferences(this, "")
            val editor = guestPrefs.editor()
            guestPrefs.all.forEach { (key, value) ->
                if (key.startsWith("userPrefsKeyFormatOrder")) {
                    editor.remove(key)
                } else {
                    portLegacyFormatPreference(
                        editor = editor,
                        key = key,
                        value = value,
                        disableFormats = disableFormats
                    )
                }
            }
            // The done flag goes into the same editor, so it is saved together with the moved
            // keys. apply writes asynchronously.
            editor.putBoolean("prefsKeyLegacyPortedDisabledFormats", true)
            editor.apply()

            if (isLoggedIn)
                prefs.setStringPref("email_token", userPrefs.getStringPref("prefsKeyEmailToken"))
        }

        // isPdfApp is checked with a single threshold, 5310, whatever the variant.
        if (isPdfApp && lastVersion < 5310)
            prefs.setBooleanPref("prefsKeyUnrestrictedPdf", true)

        if (isLoggedIn && when {
                isDorderioApp -> lastVersion < 329
                BuildConfig.FLAVOR == "pdfPaid" -> lastVersion < 7
                isZeroPdfApp -> lastVersion < 5319
                else -> false
            } && userPrefs.getStringPref("prefsKeyLastEditedProject").isNotEmpty()) {
            // Recreates the last edited project from its stored id and name, and only when an id
            // is present.
            Project.createLastEditedProject(
                this,
                null,
                userPrefs.getStringPref("prefsKeyLastEditedProject"),
                userPrefs.getStringPref("prefsKeyLastEditedProjectName")
            )
        }

        if (when {
                isDorderioApp -> lastVersion < 339
                BuildConfig.FLAVOR == "pdfPaid" -> lastVersion < 8
                isZeroPdfApp -> lastVersion < 5320
                else -> false
            }) {
            // Removes every cached format list, whose keys share the "prefsKeyFormatsCacheFor_"
            // prefix.
            prefs.all.keys.forEach {
                if (it.startsWith("prefsKeyFormatsCacheFor_"))
                    prefs.removePref(it)
            }
        }

        if (isLoggedIn && when {
                isDorderioApp -> lastVersion < 407
                BuildConfig.FLAVOR == "pdfPaid" -> lastVersion < 16
                isZeroPdfApp -> lastVersion < 5403
                isBrandKitApp -> lastVersion < 29
                else -> false
            })
            // Pending actions are cleared one second later rather than during the port.
            runDelayed(1000L) { clearPendingActions() }

        if (isLoggedIn && when {
                isDorderioApp -> lastVersion < 417
                BuildConfig.FLAVOR == "pdfPaid" -> lastVersion < 24
                isZeroPdfApp -> lastVersion < 5414
                isBrandKitApp -> lastVersion < 36
                else -> false
            } && prefs.contains("member_id") == true) {
            // Copies member_id from the default preferences into the user preferences and leaves
            // the original key.
            userPrefs.setIntPref("member_id", prefs.getIntPrefByKey("member_id"))
        }

        if (when {
                isDorderioApp -> lastVersion < 429
                BuildConfig.FLAVOR == "pdfPaid" -> lastVersion < 34
                isZeroPdfApp -> lastVersion < 5424
                isBrandKitApp -> lastVersion < 46
                else -> false
            } && prefs.getStringPref("prefsKeyCompaniesJsonString") == "[]") {
            prefs.removePref("prefsKeyCompaniesJsonString")
        }

        if (isZeroPdfApp && lastVersion < if (BuildConfig.FLAVOR == "pdfPaid") 5 else 5317)
            userPrefs.setBooleanPref("prefsKeyAcceptedPdfTerms", true)

        if (when {
                isDorderioApp -> lastVersion < 435
                BuildConfig.FLAVOR == "pdfPaid" -> lastVersion < 39
                isZeroPdfApp -> lastVersion < 5429
                isBrandKitApp -> lastVersion < 52
                else -> false
            }) {
            // Config and trial keys are removed and committed before resetSession(true), so the
            // session reset never sees the old config.
            val editor = prefs.editor()
            editor.remove("prefsKeyConfig")
            editor.remove("prefsKeyLastConfigUpdate")
            editor.remove("monthlyFreeTrial")
            editor.remove("annualFreeTrial")
            editor.commit()

            resetSession(true)
        }

        if (when {
                isDorderioApp -> lastVersion < 447
                BuildConfig.FLAVOR == "pdfPaid" -> lastVersion < 59
                isZeroPdfApp -> lastVersion < 5436
                isBrandKitApp -> lastVersion < 50
                else -> false
            })
        {
            // These two flags tell portLegacyUserData to clear the last marketplace search and
            // port the format flags. Logged-in users are ported right away.
            prefs.setBooleanPref("prefsKeyClearLastMarketplaceSearch", true)
            prefs.setBooleanPref("prefsKeyLegacyPortDisabledFormats", true)

            if (isLoggedIn)
                userPrefs.portLegacyUserData()
        }

        // This runs only when the previous version code is below 455, so the font cache is
        // removed once on upgrade.
        if (lastVersion < 455L)
            // Deletes the font cache folder and its contents, but only if it exists.
            File(appStorageDir(), "fontCache").takeIf { it.exists() }?.deleteRecursively()
    }

    // Debug builds clear the detected library list on every launch, not only on upgrade.
    if (lastVersion in 1 until 455 || isDebugBuild)
        Preferences.getNamedPreferences(this, "aboutLibraries", false).removePref("autoDetectedLibraries")

    // A fresh install, whose stored code is 0, still gets 455 stored but does not see the upgrade
    // screen.
    if (lastVersion < 455L) {
        // Only for users upgrading from an older version
        if (lastVersion > 0L) {
            prefs.setBooleanPref("prefsKeyShowUpgradeScreenOnOpenApp", true)
        }

        prefs.setLongPref(R.string.key_version_code, 455L)
    }
}

/**
 * Ports one user's preferences, using the receiver as the user preferences and reading its
 * triggers from the default preferences. Passing disableFormats = true only marks the three steps
 * as done without running them.
 */
fun SharedPreferences.portLegacyUserData(disableFormats: Boolean = false) {
    if (disableFormats) {
        if (defaultPreferences().getBooleanPref("prefsKeyClearLastMarketplaceSearch"))
            setBooleanPref("prefsKeyClearedLastMarketplaceSearch", true)

        if (defaultPreferences().getBooleanPref("prefsKeyLegacyPortDisabledFormats"))
            setBooleanPref("prefsKeyLegacyPortedDisabledFormats", true)

        setBooleanPref("prefsKeyLegacyPortedOrders", true)
    } else {
        // Runs once. It removes every key that isUserPrefKeyOfUser accepts and commits only if at
        // least one key was removed.
        if (defaultPreferences().getBooleanPref("prefsKeyClearLastMarketplaceSearch") &&
            !getBooleanPref("prefsKeyClearedLastMarketplaceSearch")) {
            val editor = editor()
            var removed = false
            all.keys.asSequence().filter(::isUserPrefKeyOfUser).forEach {
                editor.remove(it)
                removed = true
            }
            if (removed)
                editor.commit()
        }

        // Flags moved here are not given a done flag under the old key, so the separate done flag
        // is what stops a second pass.
        if (defaultPreferences().getBooleanPref("prefsKeyLegacyPortDisabledFormats") &&
            !getBooleanPref("prefsKeyLegacyPortedDisabledFormats")) {
            val editor = editor()
            // This local value shadows the parameter, so the port uses shouldDisableFormats()
            // rather than the caller's argument.
            val disableFormats = shouldDisableFormats()

            all.forEach { (key, value) ->
                portLegacyFormatPreference(
                    editor = editor,
                    key = key,
                    value = value,
                    disableFormats = disableFormats
                )
            }

            editor.putBoolean("prefsKeyLegacyPortedDisabledFormats", true)
            editor.commit()
        }

        if (!getBooleanPref("prefsKeyLegacyPortedOrders")) {
            val editor = editor()
            // toMutableSet makes copies, so the sets that SharedPreferences returns are never
            // modified in place.
            val oneOffOrderIds = getStringSetPref("prefsKeyOneOffOrderIds").toMutableSet()
            val orderIds = getStringSetPref("prefsKeyOrderIds").toMutableSet()
            val cancelledOrderIds = getStringSetPref("prefsKeyCancelledOrderIds").toMutableSet()
            val accountHoldOrderIds = getStringSetPref("prefsKeyAccountHoldOrderIds").toMutableSet()
            val oldPendingAccountHoldProduct = getString("prefsKeyPendingAccountHoldProduct", null)

            // The iterator lets ids be removed from orderIds while looping without a
            // ConcurrentModificationException.
            val oneOff = orderIds.iterator()

            while (oneOff.hasNext()) {
                val orderId = oneOff.next()
                val productPref = defaultPreferences().getStringPref("prefsKeyProductFor_$orderId")

                // An order counts as one-off when its product starts with "credits" or contains
                // "lifetime". For example, it moves from the order set to the one-off set and is
                // dropped from the cancelled and account-hold sets.
                if (productPref.startsWith("credits") || productPref.contains("lifetime")) {
                    oneOff.remove()
                    oneOffOrderIds.add(orderId)
                    cancelledOrderIds.remove(orderId)
                    accountHoldOrderIds.remove(orderId)

                    // A pending account-hold entry is cleared when it names the product of a moved
                    // order.
                    if (oldPendingAccountHoldProduct == productPref)
                        editor.remove("prefsKeyPendingAccountHoldProduct")
                }
            }

            // The sets are rewritten only when the one-off set is non-empty, which includes ids
            // stored there before this port.
            if (oneOffOrderIds.isNotEmpty()) {
                editor.putStringSet("prefsKeyOneOffOrderIds", oneOffOrderIds)
                editor.putStringSet("prefsKeyOrderIds", orderIds)
                editor.putStringSet("prefsKeyCancelledOrderIds", cancelledOrderIds)
                editor.putStringSet("prefsKeyAccountHoldOrderIds", accountHoldOrderIds)
                editor.remove("prefsKeyCancelledInApp")
            }

            // The done flag is written even when nothing moved, so this step runs at most once.
            editor.putBoolean("prefsKeyLegacyPortedOrders", true)
            editor.commit()
        }
    }
}
