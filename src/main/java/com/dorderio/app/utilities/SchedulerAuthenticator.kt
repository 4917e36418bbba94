package com.dorderio.app.utilities

import android.content.Intent
import android.net.Uri
import com.dorderio.app.oAuth2State
import com.facebook.CallbackManager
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
        set(value) { synchronized(fetchedPages) { fetchedPages[this] = value } }

    /** The accounts already connected. */
    val socialTargets: List<SocialTarget> get() = socialTargetsConnected

    fun onTargetsAddedOrUpdated(added: List<SocialTarget>, updated: List<SocialTarget>)

    /**
     * Starts connecting this network: Pinterest through its OAuth page (the code returns through
     * OAuth2RedirectActivity), the others through their own sign-in, which reports the pages.
     */
    fun App.startAuth(reconnect: Boolean, toPages: Boolean) {
        val activity = currentActivity() ?: return
        if (this == App.PINTEREST) {
            userPrefs().edit().putString("prefsKeyOAuth2State", oAuth2State()).apply()
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://api.pinterest.com/oauth/?response_type=code&redirect_uri=pdk${activity.packageName}://&state=${oAuth2State()}")))
        } else
            setProgressVisibility(android.view.View.VISIBLE)
    }
}

/** The pages each authenticator fetched (Facebook's me/accounts). */
private val fetchedPages = java.util.WeakHashMap<SchedulerAuthenticator, List<Any>?>()

/** The connected accounts, shared by the scheduler screens. */
val socialTargetsConnected: MutableList<SocialTarget> = mutableListOf()


/** A screen that can send the user through a network's authorisation again (BoardPicker's 401). */
interface Authenticator {
    fun authorizePinterest(pageId: String, toPages: Boolean)
}
