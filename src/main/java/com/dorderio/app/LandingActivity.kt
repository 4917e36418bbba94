/*
 * Runs the launch screen that either signs the user in or, when a session already exists, hands
 * off and closes itself. onCreate picks one of three startup paths: logged in, restored or
 * returning from a log-out flow, or a fresh start with an intro animation. On the last path,
 * initDorderio and fixHeaderPosition place the logo over the header image and fade the pager in.
 * fillPager then either shows the tour pages or calls onLoggedIn and finish after a delay. Every
 * activity launch sets authInProgress and onStart clears it, and finish reads that flag to decide
 * whether to show progress.
 */
package com.dorderio.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import auth.AuthResponse
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.network.*
import com.dorderio.app.utilities.*
import com.dorderio.app.utilities.test.feedback
import com.dorderio.app.utilities.test.importPdf
import com.dorderio.app.utilities.test.landing
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.activity.TourActivity
import com.dorderio.core.base.Config
import com.dorderio.core.base.*
import com.dorderio.core.util.*
import com.dorderio.core.view.AnimatedVectorProgressBar
import com.dorderio.menus.R
import com.dorderio.core.base.ScreenType
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.TourPage
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.squareup.picasso.MemoryPolicy
import com.dorderio.core.base.resString as string
import kotlinx.android.synthetic.main.activity_landing.*
import com.dorderio.core.util.logInfo as logMessage
import com.dorderio.app.utilities.Analytics
import config.AppStrings
import java.lang.ref.WeakReference

class LandingActivity : TourActivity(), SignIn {
    /**
     * State required by SignIn and kept on the activity; authInProgress and googleSignInPending
     * are cleared in onStart, so they only describe work begun since the screen last came to the
     * foreground.
     */
    override lateinit var googleClient: GoogleAuthentication
    override lateinit var fbCallbacks: CallbackManager
    override var landingRequested = false
    override var emailAuthEnabled = false
    override var keepSession: Boolean = false
    override var googleSignInPending: Boolean = false
    override var authInProgress: Boolean = false

    /**
     * Both TourActivity and SignIn supply these members, so Kotlin needs an explicit override;
     * each one forwards to the SignIn default with super<SignIn>.
     */
    override fun trackEvent(name: String?, label: String?) = super<SignIn>.trackEvent(name, label)
    override fun reportError(flow: String, e: Any?, userMessage: Int, userAction: String?, sendEvent: Boolean, email: String?, name: String?) =
            super<SignIn>.reportError(flow, e, userMessage, userAction, sendEvent, email, name)
    override fun handleFacebookSignIn(token: AccessToken, label: String?, email: String?, name: String?, noEmailPart: Boolean, silent: Boolean, firstName: String?, lastName: String?, receiveEmails: Boolean?) =
            super<SignIn>.handleFacebookSignIn(token, label, email, name, noEmailPart, silent, firstName, lastName, receiveEmails)
    override fun handleGoogleSignIn(account: GoogleSignInAccount, silent: Boolean, firstName: String?, lastName: String?, receiveEmails: Boolean?) =
            super<SignIn>.handleGoogleSignIn(account, silent, firstName, lastName, receiveEmails)
    override fun signInWithEmail(emailWithSuffix: String, password: String, firstName: String?, lastName: String?, onLoggedIn: ((String) -> Unit)?, onUserDoesNotExist: (String) -> Unit, onWrongCredentials: (String) -> Unit) =
        super<SignIn>.signInWithEmail(emailWithSuffix, password, firstName, lastName, onLoggedIn, onUserDoesNotExist, onWrongCredentials)
    override fun signInWithFacebook(token: AccessToken, label: String?, email: String?, name: String?, silent: Boolean) =
            super<SignIn>.signInWithFacebook(token, label, email, name, silent)
    override fun signUpWithEmail(emailWithSuffix: String?, password: String?, label: String?, email: String?, firstName: String?, lastName: String?, googleToken: String?, facebookToken: String?, companyName: String?, referralCode: String?, receiveEmails: Boolean?, callback: (AuthResponse?) -> Unit) =
            super<SignIn>.signUpWithEmail(emailWithSuffix, password, label, email, firstName, lastName, googleToken, facebookToken, companyName, referralCode, receiveEmails, callback)
    override fun checkEmailExists(email: String?, callback: ((String, String) -> Unit)?) = super<SignIn>.checkEmailExists(email, callback)
    override fun onGoogleAccount(googleAccount: GoogleSignInAccount) = super<SignIn>.onGoogleAccount(googleAccount)
    override fun showErrorDialog(flow: String, reason: String, api: String?, canceled: Boolean, userMessage: String?, title: String, action: String?, e: Throwable?, method: (() -> Unit)?) =
            super<SignIn>.showErrorDialog(flow, reason, api, canceled, userMessage, title, action, e, method)
    override fun showInfo(message: String?, important: Boolean) = super<SignIn>.showInfo(message, important)
    override fun setEmailField(email: String?, animate: Boolean) = super<SignIn>.setEmailField(email, animate)
    override fun setEmail(email: String, enforceSuffix: Boolean) = super<SignIn>.setEmail(email, enforceSuffix)
    override val fbButton: TextView? get() = findViewById<View>(R.id.bLoginFacebook) as? TextView
    override fun setLoading(loading: Boolean) = super<SignIn>.setLoading(loading)
    override fun setProgressVisible(visible: Boolean) = super<SignIn>.setProgressVisible(visible)
    override fun onEventMainThread(event: Event) = super<SignIn>.onEventMainThread(event)
    override fun checkCredentials(firstRun: Boolean, email: String?, onFailure: ((String) -> Unit)?, proceed: () -> Unit) =
            super<SignIn>.checkCredentials(firstRun, email, onFailure, proceed)
    override val isAutoLoginAllowed: Boolean get() = super<SignIn>.isAutoLoginAllowed
    /**
     * A pending login from either parent counts, so the tour's own pending state is not hidden by
     * the sign-in one.
     */
    override val hasPendingLogin: Boolean get() = super<TourActivity>.hasPendingLogin || super<SignIn>.hasPendingLogin

    override val googleButton: View?
        get() = findViewById<View?>(R.id.bLoginGoogle)
    override val hasGoogleButton: Boolean
        get() = googleButton != null
    override fun setEmailFieldEnabled(enabled: Boolean) = setEditable(etEmail, enabled)
    override val progressView: View?
        get() = findViewById<View?>(R.id.progressMain)

    override fun isSigningIn() = super<SignIn>.isSigningIn()

    /**
     * Login is required only outside the free PDF-tools build and only when guests are not
     * allowed.
     */
    override val isLoginRequired get() = !PdfToolsFree() && !isGuestAllowed

    /**
     * Below API 31 the login UI always shows; from API 31 it shows only when no user is logged in.
     */
    override val shouldShowLogin get() = !isAndroidROrLater() || !isLoggedIn

    /** The tour's pages, shown before sign-in (fillPager): the intro, then the bubble game. */
    override fun loadPages() {
        // Logged-in users get no tour pages, since fillPager closes the screen for them instead.
        if (!isLoggedIn) {
            addPage(Screen.TOUR_INTRO)
            addPage(Screen.BUBBLE_GAME)
        }
    }

    /** The tour shows only where its intro page allows it (IntroTour.isTourEnabled: never on tablets). */
    override fun onPageFragmentReady(pageIndex: Int, page: ScreenType, fragment: ScreenFragment) {
        super.onPageFragmentReady(pageIndex, page, fragment)
        // Hides the whole pager as soon as any ready page reports its tour disabled; a null or
        // non-TourPage fragment leaves it visible.
        if ((fragment as? TourPage)?.isTourEnabled() == false) pager?.visibility = View.GONE
    }

    /**
     * Not logged in: refreshes cookies unless launched silently, requests public product access
     * only when the cache is empty, and fades the pager in. Logged in: continues to onLoggedIn and
     * finish only if the screen was not opened from the app or is the only running activity;
     * otherwise it does nothing.
     */
    override fun fillPager() {
        if (!isLoggedIn) {
            if (!isLaunchedSilently)
                updateCookies(this, false)

            if (Cache.publicProducts.isEmpty())
                givePublicProductsAccess(this)

            pager?.let { fadeIn(it) }
        } else if (!openedFromApp || runningActivities == 1) {
            // On API 31+ the delayed path is only taken when the company has a logo to show
            if (!PdfToolsFree() && (!isAndroidROrLater() || !company?.logo.isNullOrEmpty())) {
                // The first matching case wins: API 31+ waits 1000 ms, otherwise a TestDroneGrid
                // build waits 3000 ms, a guest-enabled build waits 1500 ms, and anything else runs
                // with no wait.
                val delayMillis = if (isAndroidROrLater()) 1000L else if (isTestDroneGrid) 3000L else if (isGuestAllowed) 1500L else 0L

                delay(delayMillis) {
                    logMessage("Logged In")
                    updateCookies(this@LandingActivity, true)
                    onLoggedIn()
                    finish()
                }
                // Returns so the immediate path below does not also run and finish a second time.
                return
            }

            logMessage("Logged In")
            updateCookies(this, true)
            onLoggedIn()
            finish()
        }
    }

    /**
     * Keeps the app logo vertically centred on the header image each time the image is laid out
     * with a non-zero height. Does nothing when there is no header image or pager.
     */
    fun fixHeaderPosition() {
        if (ivImage != null) {
            pager?.let { pagerView ->
                val content = findViewById<View>(android.R.id.content)
                // The listener holds the views only through weak references, so it does not keep
                // them alive; it skips the update once any of them has been cleared.
                val pagerRef = WeakReference(pagerView)
                val logoRef = WeakReference(llAppLogo)
                val contentRef = WeakReference(content)

                onLayoutChange(ivImage, { height > 0 }) {
                    val logo = logoRef.get()
                    if (contentRef.get() != null && pagerRef.get() != null && logo != null)
                        // For example, a 600 px image and a 200 px logo give translationY 200,
                        // which leaves equal space above and below the logo.
                        logo.translationY = (it.height - logo.height) / 2f
                }
            }
        }
    }

    fun isAndroidROrLater(): Boolean {
        // True only for API levels above 30, that is API 31 and later; every "ROrLater" branch in
        // this class follows that meaning.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.R
    }

    /**
     * Starts the animated intro: the logo is hidden and shifted down by animationOffset, the
     * header image loads, and the logo then slides up to 0 before the pager fades in. A background
     * of 0 means no image, and the logo is positioned at once. The activity is passed weakly so
     * the delayed blocks skip their work if it has gone.
     */
    fun initDorderio(background: Int, animationOffset: Float, activity: WeakReference<LandingActivity>) {
        llAppLogo.visibility = View.GONE
        llAppLogo.translationY = animationOffset

        tvAppName.visibility = View.VISIBLE

        if (!isDescriptionHidden)
            findViewById<View?>(R.id.tvDescription)?.visibility = View.VISIBLE

        ivAppLogo.setImageResource(R.drawable.app_logo_full)
        if (background != 0) {
            // NO_CACHE keeps this header bitmap out of the memory cache; once it loads, the
            // callback re-centres the logo over it.
            loadAsap(background)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(ivImage, this) { it.fixHeaderPosition() }
        } else {
            fixHeaderPosition()
        }
        // On API 31+ the logo appears immediately and the pager 200 ms later; on older versions at
        // 500 ms and 700 ms. Either way the pager follows the logo by 200 ms.
        delay(if (isAndroidROrLater()) 0L else 500L) {
            activity.get()?.llAppLogo?.apply {
                visibility = View.VISIBLE
                translationY = animationOffset
                animate().translationY(0f)
            }
        }
        delay(if (isAndroidROrLater()) 200L else 700L) {
            activity.get()?.pager?.let { fadeIn(it) }
        }
    }

    companion object {
        const val NO_FLAGS = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The extra is removed after it is read, so a later read of the same intent, such as after
        // recreation, does not report the activity-top change again.
        if (intent.getBooleanExtra("argStartSession", false)) {
            intent.removeExtra("argStartSession")
            Config.activityCallbacks?.onActivityTopChanged(this, false)
        }

        if (isAndroidROrLater()) {
            // The splash screen is installed before super.onCreate, as the AndroidX splash screen
            // API expects.
            installSplashScreen()
        }

        super.onCreate(savedInstanceState)

        // Sign-in setup runs after super.onCreate so the inflated views it relies on exist.
        setUpSignIn()

        landing.button.signIn.set(bAuthenticateEmail)
        landing.button.signInGoogle.set(googleButton)
        landing.button.signInFacebook.set(fbButton)
        landing.button.continueAsGuest.set(bContinueAsGuest)
        landing.textField.email.set(etEmail)

        // "first_run" defaults to true and is set to false straight away, so this block runs once
        // per install.
        if (prefs().getBoolean("first_run", true)) {
            set(prefs(), "first_run", false)
            set(prefs(), "first_auth", true)

            Analytics.track("App launched")

            if (PdfToolsFree()) {
                val dialogView = inflateLayout(this, R.layout.dialog_pdf_intro)
                val cbTerms = dialogView.findViewById<CompoundButton>(R.id.cbTerms)
                val cbConfirmedAllRights = dialogView.findViewById<CompoundButton>(R.id.cbConfirmedAllRights)
                importPdf.checkBox.confirmTerms.set(cbTerms)
                importPdf.checkBox.confirmAllFontRights.set(cbConfirmedAllRights)

                showAlert(customAlert(this) {
                    customView = dialogView
                    positiveButton(getString(android.R.string.ok)) {}
                })?.let { dialog ->
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                        if (cbTerms.isChecked && cbConfirmedAllRights.isChecked)
                            dialog.dismiss()
                    }
                }
            }
        }

        // -1 means this launch did not come from a log-out flow; 0 and above select the
        // restored-or-logged-out path below and the ban check at the end.
        val logOutFlow = intent.getIntExtra("argLogOutFlow", -1)

        llAppLogo?.let { padTopInset(it) }
        findViewById<View?>(R.id.tvLabel)?.let { padBottomInset(it, true) }

        if (PdfToolsFree())
            // A '#' marks where the suffix sits. "#Editor" becomes "Editor" in place. "Editor#"
            // becomes "Editor", and the view is moved to the first position in its parent with its
            // start margin moved to the end.
            tvAppName.text = string(R.string.app_pdf_editor_suffix).let {
                if (it.startsWith('#'))
                    it.removePrefix("#")
                else {
                    (tvAppName.layoutParams as ViewGroup.MarginLayoutParams).let {
                        it.marginEnd = it.marginStart
                        it.marginStart = 0
                    }

                    (tvAppName.parent as ViewGroup).run {
                        removeView(tvAppName)
                        addView(tvAppName, 0)
                    }

                    it.removeSuffix("#")
                }
            }

        if (isDescriptionHidden)
            findViewById<View?>(R.id.tvDescription)?.visibility = View.GONE

        // The display height is used both to centre the logo on screen and as the distance that
        // pushes the content gate below the screen.
        val gateHeight = displaySize().y.toFloat()
        // Uses llContent when the layout has it, otherwise the pager; pager!! throws if neither
        // exists.
        val gate = findViewById<View?>(R.id.llContent) ?: pager!!

        if (isLoggedIn) {
            ivImage?.visibility = View.GONE
            // Centres the logo on screen; for example, a 1920 px display and a 320 px logo give
            // translationY 800.
            onFirstLayout(llAppLogo) { translationY = (gateHeight - height) / 2f }
            // The content stays invisible, because fillPager closes this screen for logged-in
            // users.
            gate.visibility = View.INVISIBLE
            if (isTestDroneGrid) {
                if (!isAndroidROrLater()) {
                    ivAppLogo.setImageDrawable(AnimatedVectorDrawableCompat.create(this, R.drawable.progress_dorderio))
                }
                findViewById<View?>(R.id.tvDescription)?.visibility = View.GONE
            }
            if (!isAndroidROrLater()) {
                val logo = ivAppLogo
                // Only below API 31 is the logo drawable turned into an Animatable and started, as
                // a progress indicator while the screen waits to close.
                val animatable = if (logo != null) logo.drawable?.let { AnimatedVectorProgressBar.toAnimatable(it, logo) } else null
                animatable?.start()
            }
            if (titleMatchesAppButtonTone) {
                ivAppLogo?.let { setCompanyLogo(it, false, dp(90), 0, 1) }
                val company = company
                if (company != null) {
                    // Falls back to the app's primary colour when the company sets no title
                    // colour. With no company, the name is hidden unless hideDefaultBrand is set.
                    tvAppName.setTextColor(company.titleColor ?: primaryColor(this))
                    tvAppName.text = company.title
                } else if (!hideDefaultBrand) {
                    tvAppName.visibility = View.GONE
                }
            }
        } else if (savedInstanceState != null || logOutFlow >= 0) {
            // A value of 0 is treated as "no such drawable". This path only loads the header and
            // skips the intro animation; TestDroneGrid builds also re-centre the logo.
            val headerImage = "header_background".resourceByName("drawable")
            if (headerImage != 0 && isTestDroneGrid) {
                loadAsap(headerImage)
                        .into(ivImage, this) { it.fixHeaderPosition() }
            } else if (headerImage != 0)
                loadAsap(headerImage).into(ivImage)
            else if (isTestDroneGrid) {
                fixHeaderPosition()
            }
        } else {
            val headerImage = "header_background".resourceByName("drawable")
            onFirstLayout(llAppLogo) { translationY = (gateHeight - height) / 2f }
            // Pushes the content a full screen height down, so it can later slide up into place.
            gate.translationY = gateHeight
            if (isTestDroneGrid) {
                tvAppName.visibility = View.GONE
                findViewById<View?>(R.id.tvDescription)?.visibility = View.GONE

                if (isAndroidROrLater()) {
                    initDorderio(headerImage, gateHeight, WeakReference(this))
                } else {
                    // Before API 31 the animated logo plays first, and its end callback starts
                    // initDorderio. The callback holds the activity only weakly.
                    ivAppLogo.let {
                        it.setImageDrawable(
                                AnimatedVectorDrawableCompat.create(this@LandingActivity, R.drawable.progress_dorderio)
                                        .also {
                                            it?.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                                                val activityRef = WeakReference(this@LandingActivity)

                                                override fun onAnimationEnd(drawable: Drawable?) {
                                                    activityRef.get()?.initDorderio(headerImage, gateHeight, activityRef)
                                                }
                                            })
                                            it?.start()
                                        }
                        )
                    }
                }
            } else {
                // The logo starts transparent; 100 ms after the gate's first layout it fades in
                // while the gate slides from gateHeight to 0.
                llAppLogo.alpha = 0f

                onFirstLayout(gate) {
                    delay(100L) {
                        llAppLogo.animate().alpha(1f)
                        animate().translationY(0f)
                    }
                }

                if (headerImage != 0)
                    loadAsap(headerImage).into(ivImage)
            }
        }

        var hashedPassword: String? = null
        var autoFillBugException: Throwable? = null

        // Offers the stored email for auto-fill only when both email and hashed password are
        // saved. The callback records the hash, which later changes what the sign-in button passes
        // to setEmail.
        try {
            val storedHashedPassword = getString(prefs(), "userProfileKeyHashedPassword")
            val email = getString(prefs(), "user_email")

            if (email.isNotEmpty() && storedHashedPassword.isNotEmpty()) {
                etEmail.addAutoFill(email) {
                    hashedPassword = storedHashedPassword
                }
            }
        } catch (e: Throwable) {
            autoFillBugException = e
            logThrowable(6, e)
        }

        // Remove the cached email and password after an auto fill bug exception
        if (autoFillBugException != null) {
            // After any failure while setting up auto-fill, the saved credentials are removed so
            // the same failure is not met on the next launch.
            removePref(prefs(), "password")
            removePref(prefs(), "userProfileKeyHashedPassword")
            removePref(prefs(), "user_email")
        }

        // Pressing Done on the keyboard goes through the same click handler as the sign-in button.
        etEmail.onActionDone {
            bAuthenticateEmail.callOnClick()
        }

        bAuthenticateEmail.setOnClickListener {
            // The second argument is true only after the auto-fill callback has run.
            setEmail(etEmail.text.toString(), hashedPassword != null)
        }

        // The guest button shows only when guests are allowed, and not on silent launches;
        // continuing as a guest just closes this screen.
        if (isLaunchedSilently || !isGuestAllowed) {
            bContinueAsGuest.visibility = View.GONE
        } else {
            bContinueAsGuest.setOnClickListener {
                finish()
            }
        }

        // The ban alert shows only for the BAN log-out flow. Requests are turned off only when
        // showAlert actually returns a dialog.
        if (logOutFlow == LogOutFlow.BAN.ordinal && showAlert(alert(this,
                        formatString(R.string.you_were_banned_from_s1_please_contact_s2_to_regain_access, AppStrings.appName, string(R.string.support_at_app_com)),
                        string(R.string.attention)) {
                    positiveButton(formatString(R.string.contact_s, AppStrings.appName)) {
                        // Opens a mail composer addressed to the support address, using a mailto:
                        // URI.
                        startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + string(R.string.support_at_app_com))))
                    }
                    negativeButton(android.R.string.cancel) {}
                }, feedback.button.contact.key) != null)
            requestsEnabled = false
    }

    override fun initViews(savedInstanceState: Bundle?) {
        super.initViews(savedInstanceState)

        // Runs after the parent's view setup, so the sign-in post-create step sees initialised
        // views.
        onPostCreateSignIn()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The parent's result handling is wrapped so an exception there is logged and the sign-in
        // result below is still processed.
        try {
            super.onActivityResult(requestCode, resultCode, data)
        } catch (e: Throwable) {
            logThrowable(6, e)
        }

        onActivityResultSignIn(requestCode, resultCode, data)
    }

    override fun finish() {
        // Clears a pending landing request held on Dorderio, so nothing stays waiting for this
        // screen after it closes.
        if (Dorderio.waitingForLanding) {
            Dorderio.waitingForLanding = false
            Dorderio.pendingLanding = null
        }
        // Shows progress while finishing only for a kept session with no other activity launched
        // since the last onStart.
        if (keepSession && !authInProgress)
            setProgressVisible(true)

        super.finish()
    }

    override fun onDestroy() {
        if (hasGoogleButton)
            releaseCallbacks(fbCallbacks)

        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Returning to the foreground means any launched auth screen has finished, so both pending
        // flags are reset.
        authInProgress = false
        googleSignInPending = false
    }

    override fun onStop() {
        // Sign-in cleanup runs before the parent's onStop.
        onSignInStop()
        super.onStop()
    }

    override fun startActivity(intent: Intent) {
        // Each activity launch from this screen marks auth as in progress, which finish() reads.
        authInProgress = true
        super.startActivity(intent)
    }

    @SuppressLint("RestrictedApi")
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        if (requestCode != Activity.RESULT_OK) setEmailFieldEnabled(false)
        // Marks auth in progress before the launch, the same as the other start overrides.
        authInProgress = true
        super.startActivityForResult(intent, requestCode, options)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        if (requestCode != Activity.RESULT_OK) setEmailFieldEnabled(false)
        authInProgress = true
        super.startActivityForResult(intent, requestCode)
    }

    override fun startActivityFromChild(child: Activity, intent: Intent, requestCode: Int, options: Bundle?) {
        // Launches routed through a child activity also count as auth in progress.
        authInProgress = true
        super.startActivityFromChild(child, intent, requestCode, options)
    }

    override fun startActivityFromFragment(fragment: Fragment, intent: Intent, requestCode: Int, options: Bundle?) {
        // Launches from fragments, such as sign-in SDK screens, also set the flag.
        authInProgress = true
        super.startActivityFromFragment(fragment, intent, requestCode, options)
    }

    override val layoutResource get() = R.layout.activity_landing
    override val toolbarActivity: ToolbarActivity get() = this

    /**
     * This screen draws its own header, so no action bar is shown.
     */
    override fun showsActionBar() = false
}
