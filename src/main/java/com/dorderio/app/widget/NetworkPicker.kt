/*
 * Lists the social networks that can be scheduled and, when one is tapped, opens a dialog that
 * starts that network's authorization. availableNetworks decides which rows appear. onItemClick
 * builds the dialog and stores it in addNetworkDialog, so setProgressVisibility and
 * onTargetsAddedOrUpdated can reach it later. Activity results, including those forwarded by the
 * "cmdSchedulerOnActivityResult" event, pass through callbackManager, which is unregistered in
 * onDestroy. New or updated targets are broadcast as an event, refresh the list, show toasts for
 * networks with direct posting and close the dialog.
 */
package com.dorderio.app.widget

import com.dorderio.app.utilities.Analytics
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.core.base.colorOf as color
import com.dorderio.core.base.dp
import com.dorderio.core.base.formatString
import com.dorderio.core.base.resString as string
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import org.json.JSONObject
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.SchedulerAuthenticator
import com.dorderio.app.utilities.handleActivityResult
import com.dorderio.app.utilities.proUnlocked
import com.dorderio.app.utilities.schedulerUnlocked
import com.dorderio.app.utilities.socialTargets
import com.dorderio.app.utilities.unregisterCallback
import com.dorderio.app.utilities.upgrade
import com.dorderio.app.utilities.test.resetTestKey
import com.dorderio.app.utilities.test.socialAccounts
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.util.applyVisibility
import com.dorderio.core.util.customDialog
import com.dorderio.core.util.dismissSafely
import com.dorderio.core.util.display
import com.dorderio.core.util.inflate
import com.dorderio.core.util.toast
import com.dorderio.menus.R
import com.facebook.CallbackManager
import com.google.android.material.button.MaterialButton
import com.dorderio.core.util.tint
import model.SocialTarget
import com.dorderio.core.util.setImage as setImageRes
import com.dorderio.core.util.setTextRes
import com.dorderio.core.util.setUniformPadding

class NetworkPicker : RecyclerFragment<App>(), SchedulerAuthenticator {
    override val screen = Screen.NETWORK_PICKER

    /**
     * Created once per fragment and given every activity result in onActivityResult, so that
     * callbacks registered on it can complete a sign-in.
     */
    override val callbackManager: CallbackManager = CallbackManager.Factory.create()

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        if (refreshOnCreate) fetchItems()
        recyclerView.setUniformPadding(8.dp)
    }

    inner class NetworkViewHolder(v: View) : ViewHolder(v, true) {
        val lock = v.findViewById<ImageView>(R.id.ivLock)
        val networkIcon = v.findViewById<ImageView>(R.id.ivNetwork)
        val networkName = v.findViewById<TextView>(R.id.tvNetwork)
        val actionText = v.findViewById<TextView>(R.id.tvActionText)

        override fun bind(position: Int, item: App) {
            when (item) {
                // Each known network row gets its own socialAccounts key, and any other App clears
                // the key, so a reused view holder never keeps the key of the row it showed
                // before.
                App.INSTAGRAM -> socialAccounts.button.instagram.set(itemView)
                App.FACEBOOK -> socialAccounts.button.facebook.set(itemView)
                App.TWITTER -> socialAccounts.button.twitter.set(itemView)
                App.PINTEREST -> socialAccounts.button.pinterest.set(itemView)
                App.LINKEDIN -> socialAccounts.button.linkedIn.set(itemView)
                else -> itemView.resetTestKey()
            }

            // Read at bind time only; the "cmdNotifyProUnlocked" event calls refresh, so rows
            // rebind and the lock disappears.
            lock.visibility = if (proUnlocked) View.GONE else View.VISIBLE

            networkIcon.setImageRes(item.iconRes)
            networkIcon.tint(this@NetworkPicker.color(item.colorRes))

            networkName.text = item.title
            actionText.setTextRes(item.actionTitle)
        }
    }

    // Networks without direct posting are only offered until a target for them exists
    override val availableNetworks get() = App.values().filter {
        // A network that does not support scheduling is never listed. One that posts to a profile
        // or to pages stays listed even after it has a target, so it can be authorized again.
        it.supportsScheduling && (it.canPostToProfile || it.canPostToPages || socialTargets.none { t -> t.app == it })
    }

    override fun onCreateViewHolder(v: View, viewType: Int) = NetworkViewHolder(v)

    override fun getItemLayout(position: Int) = R.layout.item_network

    override val layoutId get() = R.layout.fragment_wrap_content_static_list

    override fun onPrepareContent() { }

    override val headerEnabled = false

    var addNetworkDialog: Dialog? = null

    /**
     * Progress is shown inside the add-network dialog, not in the fragment; when no dialog has
     * been opened the call does nothing.
     */
    override fun setProgressVisibility(visibility: Int) {
        addNetworkDialog?.let { dialog ->
            dialog.findViewById<View>(R.id.progressMain).applyVisibility(visibility)
        }
    }

    override fun onItemClick(v: View, position: Int) {
        val n = items[position]

        // Either unlock is enough; with neither, the upgrade flow opens under the "Schedule post"
        // label and no dialog is built.
        if (!schedulerUnlocked && !proUnlocked) {
            activity.upgrade("Schedule post")
        } else {
            val layout = inflate(R.layout.dialog_add_network)
            val button = layout.findViewById<MaterialButton>(R.id.bLogin)
            val checkBox = layout.findViewById<CompoundButton>(R.id.cbFollow)
            val progress = layout.findViewById<View>(R.id.progressMain)

            socialAccounts.button.signIn.set(button)
            socialAccounts.checkBox.follow.set(checkBox)

            button.tint(v.color(n.colorRes))

            // For networks with direct posting, the provider name in the stock long sign-in text
            // is replaced with the network title; the others get the reminders label.
            when {
                n.canPostToProfile || n.canPostToPages -> {
                    button.text = string(R.string.common_signin_button_text_long).replace("Google", n.title)
                }
                else -> button.setText(R.string.add_reminders)
            }

            checkBox.text = formatString(R.string.follow_s1_on_s2, "Pixelcraft", n.title)

            // Only TWITTER shows the follow checkbox, but its isChecked value is still passed to
            // startAuth for every network.
            if (n != App.TWITTER)
                checkBox.visibility = View.GONE

            layout.findViewById<TextView>(R.id.tvMessage).apply {
                text = when {
                    n.canPostToProfile || n.canPostToPages -> {
                        formatString(R.string.to_schedule_a_post_on_s1_you_must_first_authorize_s2_to_access_your_account, n.title, "Pixelcraft")
                    }
                    else -> {
                        formatString(R.string.schedule_notifications_reminding_you_to_send_your_prepared_post_to_s1_etc, n.title)
                    }
                }
            }

            // && binds tighter than ||, so the note shows for networks that post only to pages, or
            // for LINKEDIN in any case. The pages-only text wins when both conditions hold.
            if (!n.canPostToProfile && n.canPostToPages || n == App.LINKEDIN) {
                (layout.findViewById<TextView>(R.id.tvProfilePostsNotAllowed)).let { tvProfilePostsNotAllowed ->
                    when {
                        !n.canPostToProfile && n.canPostToPages -> {
                            tvProfilePostsNotAllowed.text = formatString(R.string.s1_does_not_allow_other_apps_to_post_directly_to_your_profile, n.title)
                        }
                        else -> {
                            tvProfilePostsNotAllowed.setText(R.string.since_march_2019_linkedin_does_not_allow_third_parties_etc)
                        }
                    }

                    tvProfilePostsNotAllowed.visibility = View.VISIBLE
                }
            }

            button.setIconResource(n.buttonIconRes)
            // The reference is kept so that progress changes and onTargetsAddedOrUpdated can reach
            // the dialog; a later tap overwrites it with the new dialog.
            addNetworkDialog = customDialog(n.actionTitle, layout) { }.display()

            button.setOnClickListener {
                // Ignore clicks while authorization is in progress
                if (progress.visibility != View.VISIBLE) {
                    // The first argument tells startAuth whether socialTargets already holds a
                    // target for this network.
                    n.startAuth(socialTargets.any { it.app == n }, checkBox.isChecked)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // After the superclass has handled the result, it is passed on to callbackManager so
        // pending sign-in callbacks receive it.
        callbackManager.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy, while the fragment is still intact.
        callbackManager.unregisterCallback()

        super.onDestroy()
    }

    /**
     * Names not handled here fall through to the superclass. For "cmdOAuth2Authorized", an event
     * whose obj is not an App or whose data is not a JSONObject is ignored. Missing account fields
     * take optString's default, and networkName is the lowercased enum name. For
     * "cmdSchedulerOnActivityResult", number is the request code and data must be an Int result
     * code.
     */
    override fun onEventMainThread(event: Event) {
        when (event.name) {
            "cmdNotifyProUnlocked" -> refresh()

            // Pinterest's code reached the server (OAuth2RedirectActivity): the account is connected.
            // The server answers the connected account (id, name, token).
            "cmdOAuth2Authorized" -> (event.obj as? App)?.let { app -> (event.data as? JSONObject)?.let { account -> addTargets(listOf(SocialTarget(app, account.optString("id"),
                account.optString("name"), networkName = app.name.lowercase(), accessToken = account.optString("token")))) } }

            "cmdSchedulerOnActivityResult" ->
                onActivityResult(event.number, event.data as Int, event.extra as? Intent)

            else -> super.onEventMainThread(event)
        }
    }

    override fun onTargetsAddedOrUpdated(added: List<SocialTarget>, updated: List<SocialTarget>) {
        // Broadcasts the added and updated lists with no delay before this screen reacts to them.
        Event("cmdSocialTargetsAddedOrUpdated", data = added, extra = updated).send(0L)
        // The networks on offer follow the targets (a reminders network is offered until it has one).
        refresh()

        // Only networks with direct posting are logged and announced; targets for reminder-only
        // networks are added without a toast.
        for (n in added.filter { t -> t.app.canPostToProfile || t.app.canPostToPages }) {
            Analytics.event("Added scheduler target", mapOf("network" to n.networkName))

            toast(formatString(R.string.added_s1_from_s2, n.name, n.networkName))
        }

        for (n in updated.filter { t -> t.app.canPostToProfile || t.app.canPostToPages }) {
            toast(formatString(R.string.s1_from_s2_already_added, n.name, n.networkName))
        }

        // Closes the sign-in dialog once the new targets have been handled.
        addNetworkDialog?.dismissSafely()
    }

    override val toolbarActivity get() = super.toolbarActivity

}
