package com.dorderio.app.utilities

import android.content.Context
import android.content.SharedPreferences
import com.dorderio.core.base.appContext
import com.dorderio.core.base.getString
import com.dorderio.core.base.isFlagSet
import com.dorderio.core.base.loadStringSet
import com.dorderio.core.base.prefs as defaultPrefs

/*
 * The signed-in user's state and the plan checks. Plans, credits and roles are only what the
 * server reported (its user details and unlock answers write prefsKeyRoles,
 * prefsKeySubscriptionExpiration and prefsKeyCredit); a purchase counts only after the server
 * validated it. No key, setting or date here passes a check by itself.
 */

private fun context(): Context = appContext ?: error("no app context yet")

/** Per-user preferences: cleared when the user signs out. */
val userPrefs: SharedPreferences get() = context().getSharedPreferences("user", Context.MODE_PRIVATE)
fun userPrefs(): SharedPreferences = userPrefs

/** Usage preferences: what the device has seen and done (kept across sign-outs). */
@get:JvmName("usagePreferences")
val usagePrefs: SharedPreferences get() = context().getSharedPreferences("usage", Context.MODE_PRIVATE)
fun usagePrefs(): SharedPreferences = usagePrefs
fun getUsagePrefs(): SharedPreferences = usagePrefs

/** The usage preferences under the name the callers import as `prefs`. */
val prefs: SharedPreferences get() = usagePrefs

val userToken: String get() = defaultPrefs().getString("user_token")
val userHash: String get() = defaultPrefs().getString("user_hash")
val userEmail: String get() = defaultPrefs().getString("user_email")

/** Signed in with an account of one's own (a guest session does not count). */
fun isSignedIn(): Boolean = isLoggedIn() && !isGuest()

/** Holding a session (a guest session counts). */
fun isLoggedIn(): Boolean = userToken.isNotEmpty()

/** Using the app as a guest, without an account. */
fun isGuest(): Boolean = userToken.isNotEmpty() && defaultPrefs().isFlagSet("prefsKeyGuest")

/** The roles the server reported for the signed-in user (empty when signed out). */
fun userRoles(): Set<String> = if (isSignedIn()) defaultPrefs().loadStringSet("prefsKeyRoles") else emptySet()

fun hasRole(role: String): Boolean = role in userRoles()

/** The end of the paid period the server reported; 0 when it reported none. */
fun subscriptionExpiry(): Long = userPrefs.getLong("prefsKeySubscriptionExpiration", 0L)

/** A reported expiry in the past ends the plan whatever roles are still stored. */
private fun planRunning(): Boolean = subscriptionExpiry().let { it == 0L || it > System.currentTimeMillis() }

/** Credits the server reported for the user. */
fun credits(): Int = if (isSignedIn()) defaultPrefs().getInt("prefsKeyCredit", 0) else 0

/** The business plan's roles, from the highest tier down, as the server names them. */
private val businessRoles = listOf("ROLE_ULTIMATE", "ROLE_ENTERPRISE", "ROLE_BUSINESS")

@get:JvmName("isProValue")
val isPro: Boolean get() = planRunning() && (hasRole("ROLE_PRO") || hasRole("ROLE_PRO_PLUS") || isBusinessAccount())
fun isPro(): Boolean = isPro

@get:JvmName("isProPlusValue")
val isProPlus: Boolean get() = planRunning() && (hasRole("ROLE_PRO_PLUS") || isBusinessAccount())
fun isProUser(): Boolean = isPro
fun hasPro(): Boolean = isPro
fun hasPremium(): Boolean = isPro
fun hasPaidPlan(): Boolean = isPro
fun isSubscribed(): Boolean = isPro
fun hasSubscription(): Boolean = isPro
fun isFreeUser(): Boolean = !isPro
fun isBusinessAccount(): Boolean = planRunning() && businessRoles.any { hasRole(it) }

/** Premium templates and elements: a plan, or premium access the server granted (e.g. an incentive). */
fun canUsePremium(): Boolean = isPro || planRunning() && hasRole("premium")

/** Features of the paid plans. */
fun canSchedule(): Boolean = isPro
fun canRemoveBackground(): Boolean = isPro
fun canEditPdf(): Boolean = isPro
fun canEditPdfs(): Boolean = canEditPdf()
fun canInviteTeam(): Boolean = isBusinessAccount()
fun canBrowseImages(): Boolean = isProPlus
fun canShowAllTemplates(): Boolean = isPro
fun canSwitchAssets(): Boolean = isBusinessAccount()
fun canCheckScheduledPosts(): Boolean = isSignedIn() && canSchedule()

/** Features a free user may try while credits last. */
fun canTryAiImage(): Boolean = isPro || credits() > 0
fun canTryAiWrite(): Boolean = isPro || credits() > 0
fun canTryAnimation(): Boolean = isPro || credits() > 0

/** Editing designs needs an account of one's own; restricted company members cannot. */
fun canEdit(): Boolean = isSignedIn() && !hasRole("restricted")
fun canEditDesigns(): Boolean = canEdit()
val canImportPdf: Boolean get() = isSignedIn()

/** Offers are for free users. */
fun canShowOffers(): Boolean = isSignedIn() && !isPro
/** The credit pack is offered to those who spend credits. */
fun canOfferCredits(): Boolean = isSignedIn() && usesCredits
val canUpgrade: Boolean get() = isSignedIn() && !isProPlus

/** Whether the user spends credits: premium templates cost a subscribed user credits (a free user is offered the plan). */
val usesCredits: Boolean get() = isPro
fun usesCredits(): Boolean = usesCredits

/** A company member whose admin restricts what they may do. */
fun isRestrictedUser(): Boolean = hasRole("restricted")

/** The signed-in user's id as the server reported it at sign-in (0 when signed out). */
fun currentUserId(): Long = if (isLoggedIn()) defaultPrefs().getLong("user_id", 0L) else 0L

/** No session: requests go without the user's cookie. */
val isAnonymousUser: Boolean get() = !isLoggedIn()

/** The locale the server answers in (the app's language setting). */
val userLocale: java.util.Locale get() = defaultPrefs().getString("prefsKeyLanguage").let { if (it.isEmpty()) java.util.Locale.getDefault() else java.util.Locale.forLanguageTag(it) }

/** The app as the server's cookies name it. */
const val cookieAppName = "dorderioMenu"
val cookieFlavour: String get() = com.dorderio.menus.BuildConfig.FLAVOR.takeUnless { it == "free" }.orEmpty()

val userAgent: String get() = "Dorderio/4.6.1 (Android ${android.os.Build.VERSION.RELEASE}; ${android.os.Build.MODEL})"

/** The HTTP client every request client is built from. */
val baseClient: okhttp3.OkHttpClient by lazy { okhttp3.OkHttpClient() }

/**
 * Keeps the user state the server reported (its user JSON): the roles, credits, plan end and id.
 * This is the only place plans and credits are taken from.
 */
fun storeUserState(user: org.json.JSONObject) {
    val roles = user.optJSONArray("roles")
    defaultPrefs().edit()
        .putStringSet("prefsKeyRoles", if (roles == null) emptySet() else (0 until roles.length()).map { roles.optString(it) }.toSet())
        .putInt("prefsKeyCredit", user.optInt("credits", 0))
        .apply {
            if (user.has("id")) putLong("user_id", user.optLong("id"))
            if (user.has("first_name")) putString("user_first_name", user.optString("first_name"))
            if (user.has("email")) putString("user_email", user.optString("email"))
            if (user.has("email_token")) putString("email_token", user.optString("email_token"))
        }
        .apply()
    userPrefs.edit().putLong("prefsKeySubscriptionExpiration", user.optLong("subscription_expiration", 0L) * 1000L)
        .apply { if (user.has("validated")) putBoolean("validated", user.optBoolean("validated")) }
        .apply { if (user.has("email")) putString("user_email", user.optString("email")) }.apply()
    // An account whose e-mail is not validated yet is asked to validate it when the main screen starts.
    if (user.has("validated")) usagePrefs.edit().apply {
        if (user.optBoolean("validated")) remove("prefsKeySetupDialogOnStart") else putString("prefsKeySetupDialogOnStart", "SETUP_EMAIL_VALIDATION")
    }.apply()
    user.optJSONArray("companies")?.let { parseCompanies(it) }
    // The user's details (key -> values) as the account has them; the profile's fields read them as brand-kit values.
    user.optJSONObject("details")?.let { d ->
        val details = d.keys().asSequence().associateWith { k -> d.optJSONArray(k)?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: listOf(d.optString(k)) }
        com.dorderio.app.model.Cache.userDetails = details.mapValues { it.value.toMutableList() }.toMutableMap()
        com.dorderio.app.model.Cache.brandKitValues = details.mapValues { it.value.toMutableList() }.toMutableMap()
    }
    // The account's name fills the profile's name fields that its details leave empty.
    for (k in listOf("first_name", "last_name")) user.optString(k).takeIf { it.isNotEmpty() }?.let { name ->
        val values = com.dorderio.app.model.Cache.brandKitValues ?: mutableMapOf<String, MutableList<String>>().also { com.dorderio.app.model.Cache.brandKitValues = it }
        values.getOrPut(k) { mutableListOf(name) }
    }
    // The company chosen earlier (switchCompany) while the user still belongs to it, else the one the account names.
    val chosen = defaultPrefs().getLong("prefsKeyCompanyId", 0L)
    val company = com.dorderio.app.model.Cache.companies?.firstOrNull { it.id == chosen }?.json ?: user.optJSONObject("company")
    if (company != null || user.has("companies")) {
        com.dorderio.app.Dorderio.company = company
        com.dorderio.app.model.Cache.companyId = company?.optLong("id") ?: 0L
    }
}

/** The user's first name as the account has it (empty when unknown). */
val givenName: String get() = defaultPrefs().getString("user_first_name")
