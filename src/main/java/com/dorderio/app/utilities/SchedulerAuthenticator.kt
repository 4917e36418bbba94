package com.dorderio.app.utilities

import android.content.Intent
import android.net.Uri
import com.dorderio.app.oAuth2State
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import model.SocialTarget

/** A screen that connects the networks the scheduler posts to (NetworkPicker). */
interface SchedulerAuthenticator : SocialNetworkAuthenticator, com.dorderio.core.fragment.ComputedItems<App> {
    val callbackManager: CallbackManager

    /** The networks the user may still add. */
    val availableNetworks: List<App>

    /** The list rows are the networks on offer. */
    override val computedItems: List<App> get() = availableNetworks

    override fun currentActivity(): android.app.Activity? = (this as? androidx.fragment.app.Fragment)?.activity

    override var pages: List<Any>?
        get() = synchronized(fetchedPages) { fetchedPages[this] }
        set(value) {
            synchronized(fetchedPages) { fetchedPages[this] = value }
            // The Facebook pages the user manages (me/accounts) become the scheduler's targets.
            addTargets(value.orEmpty().filterIsInstance<org.json.JSONObject>().map {
                SocialTarget(App.FACEBOOK, it.optString("id"), it.optString("name"), networkName = App.FACEBOOK.name.lowercase(),
                    accessToken = it.optString("access_token"), expires = it.optLong("token_expiration") / 1000, isPage = true)
            })
        }

    /** The accounts already connected. */
    val socialTargets: List<SocialTarget> get() = socialTargetsConnected

    fun onTargetsAddedOrUpdated(added: List<SocialTarget>, updated: List<SocialTarget>)

    /** Connects [targets]: new ones are added, known ones replaced; the screen hears which were which. */
    fun addTargets(targets: List<SocialTarget>) {
        if (targets.isEmpty()) return
        val (updated, added) = targets.partition { it in socialTargetsConnected }
        socialTargetsConnected.removeAll(updated)
        socialTargetsConnected.addAll(targets)
        onTargetsAddedOrUpdated(added, updated)
    }

    /**
     * Starts connecting this network: Pinterest through its OAuth page (the code returns through
     * OAuth2RedirectActivity), the others through their own sign-in, which reports the pages.
     */
    fun App.startAuth(reconnect: Boolean, toPages: Boolean) {
        val activity = currentActivity() ?: return
        if (this == App.PINTEREST) {
            userPrefs().edit().putString("prefsKeyOAuth2State", oAuth2State()).apply()
            // The redirect comes back on OAuth2RedirectActivity's scheme (the manifest's pdk<app id>).
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://api.pinterest.com/oauth/?response_type=code&redirect_uri=$PINTEREST_REDIRECT_SCHEME://&state=${oAuth2State()}")))
        } else if (this == App.FACEBOOK) {
            // Facebook's login; FacebookTokenCallback then fetches the pages the user manages.
            val permissions = setOf("pages_show_list", "pages_manage_posts")
            val callback = FacebookTokenCallback(permissions, this@SchedulerAuthenticator)
            setProgressVisibility(android.view.View.VISIBLE)
            LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) = callback.onTokenReceived(result.accessToken, result.recentlyGrantedPermissions)
                override fun onCancel() = callback.onTokenReceived(null, null)
                override fun onError(error: FacebookException) = callback.onTokenReceived(null, null)
            })
            LoginManager.getInstance().logInWithReadPermissions(activity, permissions)
        } else if (!canPostToProfile && !canPostToPages)
            // Networks the server cannot post to get reminders: the network itself is the target.
            addTargets(listOf(SocialTarget(this, name, title, networkName = name.lowercase())))
        else
            setProgressVisibility(android.view.View.VISIBLE)
    }
}

/** The scheme of the Pinterest OAuth redirect that OAuth2RedirectActivity receives (AndroidManifest.xml). */
const val PINTEREST_REDIRECT_SCHEME = "pdk0000000"

/** The pages each authenticator fetched (Facebook's me/accounts). */
private val fetchedPages = java.util.WeakHashMap<SchedulerAuthenticator, List<Any>?>()

/** The connected accounts, shared by the scheduler screens. */
val socialTargetsConnected: MutableList<SocialTarget> = mutableListOf()


/** A screen that can send the user through a network's authorisation again (BoardPicker's 401). */
interface Authenticator {
    fun authorizePinterest(pageId: String, toPages: Boolean)
}
