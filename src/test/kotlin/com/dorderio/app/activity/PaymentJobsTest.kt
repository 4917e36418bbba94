/*
 * Drives the payment, upgrade, downgrade and credit flows through real activities under
 * Robolectric, against the in-process server from StandInServerTest and BillingClient's test
 * hooks, and checks where each flow ends when no payment goes through. Each test first gets a
 * fresh signed-in user from signInFreeUser. It then seeds the server (templates, discount codes,
 * media, remote config) and BillingClient (SKU details, owned purchases, the next flow purchase),
 * and walks the screens by building each next activity from the intent the previous one started.
 * settle pumps the main looper while replies arrive, and the helpers upgradeFromTheMainScreen,
 * pickPremiumTemplate and creditScreenFromAPremiumTemplate carry the shared navigation. stop
 * resets the static config and billing hooks the tests change, so no test inherits another's
 * setup.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.dorderio.app.Dorderio
import org.json.JSONObject
import com.dorderio.app.fragments.CardPayment
import com.dorderio.app.utilities.credits
import com.dorderio.core.base.prefs
import com.dorderio.menus.R
import com.dorderio.standin.server.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The payment, upgrade and credit jobs (J58-J65) through their screens, behind the unpaid stand-ins. */
@RunWith(RobolectricTestRunner::class)
class PaymentJobsTest : com.dorderio.standin.StandInServerTest() {

    /**
     * Runs before every test; the nanoTime suffix gives each test an address of its own, so no two
     * tests share an account's credits, roles or designs.
     */
    @Before
    fun signInFreeUser() {
        // Leaves the app to load its config on start; upgradeFromTheMainScreen replaces this with
        // a local config before its launcher runs.
        Dorderio.config = null // the app fetches it
        signIn(server.addUser("ann${System.nanoTime()}@example.com", "secret1"))
    }

    /**
     * Resets every static value the tests set: Dorderio's config and remote config, the server's
     * remote config, the three BillingClient test values, and template 79, which
     * creditScreenFromAPremiumTemplate adds without removing.
     */
    @After
    fun stop() {
        Dorderio.remoteConfig = null
        server.remoteConfig = null
        BillingClient.setTestPurchases(null)
        BillingClient.setTestSkuDetails(null)
        BillingClient.setTestNextFlowPurchase(null)
        Dorderio.config = null
        // Only template 79 is removed here, because pickPremiumTemplate removes its own template
        // in a finally block.
        server.templates.removeIf { it.optLong("id") == 79L }
    }

    /** The business upgrade as a free user reaches it: launcher, main screen, the upgrade tab's prompt. */
    private fun upgradeFromTheMainScreen(): UpgradeBusinessActivity {
        // A local config with the placeholders feature off is installed before the launcher
        // starts; stop clears it afterwards.
        Dorderio.config = JSONObject().put("features", JSONObject().put("placeholders", false))
        val landing = Robolectric.buildActivity(com.dorderio.app.LandingActivity::class.java).setup().get()
        // The launcher finishes once it has started its next screen, and that started intent
        // builds MainActivity, because Robolectric records started activities without launching
        // them.
        settle { landing.isFinishing }
        val main = Robolectric.buildActivity(com.dorderio.app.activity.main.MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().get()
        val nav = main.findViewById<com.aurelhubert.ahbottomnavigation.AHBottomNavigation>(R.id.bottomNavigation)
        // The tab is found by its title rather than its position; first throws if no item is
        // titled with the upgrade string.
        nav.getViewAtPosition((0 until nav.itemsCount).first { nav.getItem(it).getTitle(main) == main.getString(R.string.upgrade) }).performClick()
        val prompt = main.getString(R.string.upgrade_now_to_unlock_brand_kit)
        // Waits until the latest alert dialog shows the brand-kit prompt, then confirms it with
        // its positive button.
        settle { org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.toString() } == prompt }
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // generateSequence reads the started-intent queue one entry at a time and ends when
        // nextStartedActivity returns null, so first skips earlier intents and throws if no
        // UpgradeBusinessActivity intent was started.
        val next = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == UpgradeBusinessActivity::class.java.name }
        // Lets the upgrade screen's startup requests finish before it is returned.
        return Robolectric.buildActivity(UpgradeBusinessActivity::class.java, next).setup().get().also { settle() }
    }

    // J60 + J63: the business plan paid by card: the payment-method choice opens the card checkout of the chosen
    // plan, which takes no discount code (not even one the server knows); Stripe's unpaid answer leaves the plan free.
    @Test
    fun businessPlanByCardOpensTheCardCheckoutAndStaysUnpaid() {
        // With a redeemable code on the server, the hidden discount field below shows that the
        // card form offers no code entry at all.
        server.discountCodes["PRO20"] = JSONObject().put("name", "Pro 20").put("description", "20% off").put("token", "tok-pro20")
        val upgrade = upgradeFromTheMainScreen()
        val spinner = upgrade.findViewById<View>(R.id.sPaymentMethod)
        // A single ACTION_UP event at the spinner's origin counts as a tap and opens the
        // PaymentMethods chooser fragment.
        spinner.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0f, 0f, 0))
        settle()
        val methods = upgrade.supportFragmentManager.fragments.filterIsInstance<com.dorderio.app.fragments.PaymentMethods>().single()
        ((methods.view as android.view.ViewGroup).getChildAt(1)).performClick()
        settle()
        // The second child of the chooser's root view was tapped, and the screen must now hold
        // CARD as its payment method.
        assertEquals(com.dorderio.app.model.PaymentMethod.CARD, upgrade.paymentMethod)

        upgrade.findViewById<View>(R.id.bUpgradeAnnually).performClick()
        // The card checkout is a dialog fragment found by its tag; the annual button passes it the
        // product and the reason as arguments.
        settle { upgrade.supportFragmentManager.findFragmentByTag("CardPayment") != null }
        val dialog = upgrade.supportFragmentManager.findFragmentByTag("CardPayment") as CardPayment
        assertEquals("com.dorderio.business.yearly.2", dialog.arguments?.getString("argProduct"))
        assertEquals("Unlock brand kit", dialog.arguments?.getString("argReason"))
        // The discount-code frame stays GONE even though PRO20 exists on the server.
        assertEquals(View.GONE, dialog.view!!.findViewById<View>(R.id.flDiscountCode).visibility)
        enterCard(dialog.cardWidget!!)
        (dialog.dialog as androidx.appcompat.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // The message view turns visible only once the payment reply reaches the dialog, so the
        // wait keys on its visibility.
        settle { dialog.view!!.findViewById<TextView>(R.id.tvMessage).visibility == View.VISIBLE }
        assertTrue(dialog.view!!.findViewById<TextView>(R.id.tvMessage).text.toString().contains("Stripe is not available"))
        // After the refused card payment the account is still not a business account.
        assertFalse(com.dorderio.app.utilities.isBusinessAccount())
    }

    /** Lets the stand-ins answer and the main thread handle the answers. */
    private fun settle(until: () -> Boolean = { false }) {
        // Up to 150 rounds of about 20 ms, so roughly three seconds; each round runs the queued
        // main-thread tasks before checking the condition. It never fails on a timeout, leaving
        // that to the assertions that follow, and with the default condition it always runs all
        // rounds.
        repeat(150) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(20)
        }
    }

    /** Opens the template picker and taps premium template [id] (on the server's list while [then] runs). */
    private fun pickPremiumTemplate(id: Long, then: (PickTemplateActivity) -> Unit): PickTemplateActivity {
        // The single page's id is the template id times ten, so template 78 gets page 780.
        server.templates += JSONObject().put("id", id).put("name", "Premium gala").put("format", 1).put("is_premium", true)
            .put("pages", org.json.JSONArray().put(JSONObject().put("id", id * 10)))
        // The finally block removes the template even when a lookup or the callback throws.
        try {
            return Robolectric.buildActivity(PickTemplateActivity::class.java, Intent().putExtra("argShowSet", true)).setup().get().also { picker ->
                val templates = picker.supportFragmentManager.fragments.filterIsInstance<com.dorderio.app.fragments.Templates>().first()
                // The index is recomputed on each call because the list fills in asynchronously;
                // -1 means the template has not arrived yet.
                val index = { templates.items.indexOfFirst { (it as? com.dorderio.app.model.Template)?.id == id } }
                val list = picker.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv)
                // findViewHolderForAdapterPosition returns null for a row that is not laid out, so
                // the wait also requires the row to be bound.
                settle { index() >= 0 && list.findViewHolderForAdapterPosition(index()) != null }
                list.findViewHolderForAdapterPosition(index())!!.itemView.performClick()
                then(picker)
            }
        } finally {
            server.templates.removeIf { it.optLong("id") == id }
        }
    }

    /**
     * The credit screen as a subscribed [user] without enough credits reaches it: the launcher, the main screen's Create
     * tab, a personalised format and premium template 79 (2 credits), which the server refuses (402); returns the main
     * screen and the intent it opened the credit screen with.
     */
    private fun creditScreenFromAPremiumTemplate(user: StandInServer.User): Pair<com.dorderio.app.activity.main.MainActivity, Intent> {
        // Signs in the given user in place of the free user from signInFreeUser.
        signIn(user)
        // The font and the company_name content reach the server before the launcher starts, so
        // the app's first load already includes them.
        server.addBrandAsset(user, "fonts", JSONObject().put("type", "FONT").put("name", "Lobster")
            .put("styles", org.json.JSONArray().put(JSONObject().put("name", "regular").put("url", server.url + "files/fonts/Lobster-regular.ttf"))))
        server.addBrandAsset(user, "contents", JSONObject().put("type", "CONTENT").put("key", "company_name").put("text", "Ann's Bakery"))
        // Template 79 costs 2 credits; stop removes it after each test.
        server.templates += JSONObject().put("id", 79).put("name", "Premium cover").put("format", 2).put("is_premium", true).put("credits", 2)
            .put("pages", org.json.JSONArray().put(JSONObject().put("id", 791)))
        val landing = Robolectric.buildActivity(com.dorderio.app.LandingActivity::class.java).setup().get()
        settle { landing.isFinishing }
        val main = Robolectric.buildActivity(com.dorderio.app.activity.main.MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().get()
        // The main screen opens on the Create fragment, and the cast throws if it does not.
        val create = main.currentFragment as com.dorderio.app.fragments.create.Create
        waitFor("the Personalized tab") { "Personalized" in create.titles }
        // One title index selects both the tab and its fragment in screenFragments, which relies
        // on both lists sharing the same order.
        create.tabLayout()!!.getTabAt(create.titles.indexOf("Personalized"))!!.select()
        val personalized = create.screenFragments.get(create.titles.indexOf("Personalized")) as com.dorderio.app.fragments.Placeholders
        val formats = personalized.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv)
        // The formats list is bound asynchronously, so the row at position 1 is waited for before
        // it is tapped.
        waitFor("the formats") { formats.findViewHolderForAdapterPosition(1) != null }
        formats.findViewHolderForAdapterPosition(1)!!.itemView.performClick() // Facebook cover
        waitFor("the personalised templates") { main.supportFragmentManager.fragments.any { it is com.dorderio.app.fragments.template.GeneratedTemplates } }
        // single throws if more than one GeneratedTemplates fragment is present.
        val generated = main.supportFragmentManager.fragments.filterIsInstance<com.dorderio.app.fragments.template.GeneratedTemplates>().single()
        val index = { generated.items.indexOfFirst { (it as? com.dorderio.app.model.Template)?.id == 79L } }
        waitFor("the premium template") { index() >= 0 && generated.recyclerView.findViewHolderForAdapterPosition(index()) != null }
        generated.recyclerView.findViewHolderForAdapterPosition(index())!!.itemView.performClick()
        // Each nextStartedActivity call removes one intent from the queue, so opened keeps the
        // last one read, which is the credit-screen intent once the wait ends.
        var opened: Intent? = null
        waitFor("the credit screen") { opened = shadowOf(main).nextStartedActivity; opened?.component?.className == AvailableCreditActivity::class.java.name }
        // Callers build the credit screen from this intent, and the use-credit path later delivers
        // that screen's result back to main.
        return main to opened!!
    }

    /**
     * Each call adds a new account carrying the ROLE_PRO role.
     */
    private fun proUser() = server.addUser("credit${System.nanoTime()}@example.com", "secret1").apply { roles += "ROLE_PRO" }

    // J58: a subscribed user without credits picks a premium personalised template on the main screen's Create tab; the
    // server refuses the design (402) and the credit screen shows the server's balance and the template's cost; buying
    // credits (the pack offer shows Play's prices) ends on Play's unpaid answer.
    @Test
    fun aPremiumTemplateWithoutCreditsOpensTheCreditScreen() {
        val user = proUser()
        val (main, opened) = creditScreenFromAPremiumTemplate(user)
        // The server's refusal left the user with no designs.
        assertTrue(server.designsOf(user).isEmpty())

        user.credits = 1 // bought elsewhere meanwhile: the screen shows what the server reports
        // Opening the credit screen from the saved intent lets the test open it again later with a
        // different balance.
        val activity = Robolectric.buildActivity(AvailableCreditActivity::class.java, opened).setup().get()
        // credit becomes 1 only after the screen has read the balance from the server.
        waitFor("the server's balance") { activity.credit == 1 }
        assertTrue(activity.findViewById<TextView>(R.id.tvCredit).text.toString().contains("1 credit"))
        // The template's cost of 2 selects the plural text for 2.
        assertEquals(activity.resources.getQuantityString(R.plurals.p_unlocking_this_template_forever_will_use_d_credits, 2, 2),
            activity.findViewById<TextView>(R.id.tvDescription).text.toString())
        // With 1 credit against a cost of 2, the use-credit button stays hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bCredit).visibility)

        // Prices are in micros, one millionth of a dollar, so 9,990,000 is $9.99; 1 − 4.99/9.99 ≈
        // 0.5005 is why the saving text contains 50.
        BillingClient.setTestSkuDetails(listOf(sku("credits.3.full.1", "inapp", "$9.99", 9_990_000), sku("credits.3.discount.1", "inapp", "$4.99", 4_990_000)))
        activity.findViewById<View>(R.id.bBuyCredit).performClick()
        val offer = Robolectric.buildActivity(CreditOfferActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // Advances the main looper's clock by two seconds, and the offer must still be open
        // afterwards.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        assertFalse(offer.isFinishing) // the offer counts down for a user who spends credits
        assertEquals("$9.99", offer.findViewById<TextView>(R.id.tvPriceFull).text.toString()) // Play's prices
        assertTrue(offer.findViewById<TextView>(R.id.tvPriceDiscounted).text.toString().contains("$4.99"))
        assertTrue(offer.findViewById<TextView>(R.id.tvSave).text.toString().contains("50"))
        // Records counted before the tap let the wait look only at records this purchase adds.
        val before = com.dorderio.app.utilities.Analytics.records.size
        offer.findViewById<View>(R.id.bBuyCredit).performClick()
        // BillingClient has no next flow purchase set here, and the wait ends when the app logs
        // "Purchase cancelled".
        waitFor("Play's answer") { com.dorderio.app.utilities.Analytics.records.drop(before).any { it.name == "Purchase cancelled" } }
        // No validation request reached the server, and both the app's count and the server's stay
        // at 1.
        assertTrue(server.received.none { it.path.endsWith("payment/validate") })
        assertEquals(1, credits())
        assertEquals(1, user.credits)

        // With enough credits on the server, "Use credit" makes the design and spends them.
        user.credits = 2
        // A second credit screen from the same intent now sees 2 credits, which covers the cost of
        // 2.
        val again = Robolectric.buildActivity(AvailableCreditActivity::class.java, opened).setup().get()
        waitFor("the use-credit button") { again.findViewById<View>(R.id.bCredit).visibility == View.VISIBLE }
        again.findViewById<View>(R.id.bCredit).performClick()
        // Robolectric does not pass results between activities, so the credit screen's result is
        // delivered to main by hand, and main then has the server make the design.
        shadowOf(main).receiveResult(opened, shadowOf(again).resultCode, shadowOf(again).resultIntent)
        waitFor("the design") { server.designsOf(user).isNotEmpty() }
        // The design spent both credits: 2 − 2 = 0.
        assertEquals(0, user.credits)
    }

    // J59 + J62: a premium template's upgrade prompt opens the Pro Plus offer at Play's discounted price; a purchase
    // Play reports goes to the server, which refuses it, and the plan stays free.
    @Test
    fun upgradeOfferFromAPremiumTemplateIsValidatedOnTheServerAndStaysFree() {
        // Full and discounted yearly subscriptions at $59.99 and $29.99; 1 − 29.99/59.99 ≈ 0.5
        // gives the saving of 50 checked below.
        BillingClient.setTestSkuDetails(listOf(sku("com.dorderio.pro.yearly.2", "subs", "$59.99", 59_990_000),
            sku("com.dorderio.pro.yearly.discount.2", "subs", "$29.99", 29_990_000)))
        // The pick shows a dialog, and the callback confirms it while template 78 is still on the
        // server.
        val picker = pickPremiumTemplate(78) {
            settle { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
            (org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        }
        settle()
        // The offer intent is found among the intents the picker started, in the same way as in
        // upgradeFromTheMainScreen.
        val opened = generateSequence { shadowOf(picker).nextStartedActivity }.first { it.component?.className == UpgradeOfferActivity::class.java.name }
        val activity = Robolectric.buildActivity(UpgradeOfferActivity::class.java, opened).setup().get()
        val price = activity.findViewById<TextView>(R.id.tvPriceDiscounted)
        settle { price.text.toString().contains("$29.99") }
        assertTrue(activity.findViewById<TextView>(R.id.tvSave).text.toString().contains("50"))
        assertEquals("premium_template", activity.reason)

        // The next billing flow returns a purchase of the discounted product, which the app then
        // sends to the server for validation.
        BillingClient.setTestNextFlowPurchase(Purchase(JSONObjectString("GPA.2", "com.dorderio.pro.yearly.discount.2", "tok-2"), "sig"))
        activity.findViewById<View>(R.id.bUpgrade).performClick()
        // responseCode stays 0 until the validation reply arrives; the server answers 402 here.
        settle { activity.responseCode != 0 }
        assertEquals("com.dorderio.pro.yearly.discount.2", activity.selectedProduct())
        assertTrue(server.received.any { it.path.endsWith("payment/validate") })
        assertEquals(402, activity.responseCode)
        // The refused purchase unlocks nothing, leaves the user without Pro and keeps the offer
        // open.
        assertFalse(activity.isUnlocked)
        assertFalse(com.dorderio.app.utilities.isPro)
        assertFalse(activity.isFinishing)
    }

    // J61: keep or cancel: the check finds no Play subscription on the unpaid billing stand-in.
    @Test
    fun downgradeFindsNoSubscriptionToCancel() {
        val intent = Intent().putExtra("argFromInApp", true)
        val activity = Robolectric.buildActivity(DowngradeActivity::class.java, intent).setup().get()

        // The first tap checks Play for a subscription, and finishOnAction turns true once the
        // check is done.
        activity.bDowngrade.performClick()
        settle { activity.finishOnAction }

        assertEquals(activity.getString(R.string.nothing_found), activity.tvMessage.text.toString())
        // The screen's result stays RESULT_CANCELED after finding nothing.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        // Once finishOnAction is set, another tap closes the screen.
        activity.bDowngrade.performClick()
        assertTrue(activity.isFinishing)
    }

    // J61: a subscription Play reports (set by this test) is cancelled in Play's own page.
    @Test
    fun downgradeOpensPlayForAnOwnedSubscription() {
        // BillingClient reports one owned monthly subscription.
        BillingClient.setTestPurchases(listOf(Purchase(
            JSONObjectString("GPA.1", "com.dorderio.pro.monthly.1", "token-1"), "sig")))
        val activity = Robolectric.buildActivity(DowngradeActivity::class.java, Intent().putExtra("argFromInApp", true)).setup().get()

        activity.bDowngrade.performClick()
        settle { activity.finishOnAction }

        val opened = shadowOf(activity).nextStartedActivity
        // The started intent's URI names the owned product as its sku, and the screen's result is
        // RESULT_OK.
        assertTrue(opened.data.toString().contains("sku=com.dorderio.pro.monthly.1"))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    // J63: in the card purchase mode, the credit screen of a premium template sells credits by card; Stripe's unpaid
    // answer shows its message and adds no credit.
    @Test
    fun cardPaymentOnTheUnpaidStandInShowsTheFailure() {
        // The purchase mode reaches the app through the server's remote config, and the wait below
        // holds the buy tap until the app has loaded it.
        server.remoteConfig = JSONObject().put("pricing", JSONObject().put("purchase_mode", 2))
        val activity = Robolectric.buildActivity(AvailableCreditActivity::class.java, creditScreenFromAPremiumTemplate(proUser()).second).setup().get()
        waitFor("the remote configuration") { Dorderio.remoteConfig != null }
        activity.findViewById<View>(R.id.bBuyCredit).performClick()
        settle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("CardPayment") as CardPayment
        // The card checkout receives the credit pack's product id as its argument.
        assertEquals("credits.3.1", dialog.arguments?.getString("argProduct"))

        enterCard(dialog.cardWidget!!)
        (dialog.dialog as androidx.appcompat.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        settle { dialog.view!!.findViewById<TextView>(R.id.tvMessage).visibility == View.VISIBLE }

        assertTrue(dialog.view!!.findViewById<TextView>(R.id.tvMessage).text.toString().contains("Stripe is not available"))
        // The failed card payment added no credits.
        assertEquals(0, credits())
    }

    // J64: a priced stock photo picked in the photo search goes to the licence checkout, whose cart shows Play's price
    // and the total, and whose order button takes the card; Stripe's unpaid answer leaves it unlicensed, and the row's
    // remove control takes it out of the cart, which closes the checkout.
    @Test
    fun aPricedStockPhotoGoesToTheLicenceCheckoutAndStaysUnlicensed() {
        // The item's price_code matches the SKU set up below, so the cart row shows
        // BillingClient's price for it.
        server.media += JSONObject().put("id", "s9").put("provider", "sstk").put("type", "Image").put("description", "harbour")
            .put("thumb_url", server.url + "files/media/s9.jpg").put("paid", true).put("price_code", "standard.s9")
        BillingClient.setTestSkuDetails(listOf(sku("standard.s9", "inapp", "$2.99", 2_990_000)))
        val main = com.dorderio.app.toolsTabFromLauncher()
        // The tools are used only after the app has loaded its config.
        settle { Dorderio.config != null }
        // The remove-background tool opens the photo picker, whose online search is used here.
        main.findViewById<View>(R.id.cvRemoveBackground).performClick()
        val photos = Robolectric.buildActivity(PhotoPickerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settle()
        val picker = photos.supportFragmentManager.fragments.filterIsInstance<com.dorderio.app.fragments.create.OnlinePhotoPicker>().single()
        // Posting the search event runs the query without typing into the search box.
        com.dorderio.app.model.Event("cmdNewSearchString", "harbour").post()
        settle { picker.recyclerView.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.ivImage) != null }
        picker.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Picking the paid photo shows a confirmation dialog, and its positive button opens the
        // licence checkout.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        val opened = shadowOf(photos).nextStartedActivity
        val activity = Robolectric.buildActivity(com.dorderio.app.activity.main.MediaLicensePaymentActivity::class.java, opened).setup().get()
        // The checkout holds exactly the picked photo.
        assertEquals(listOf("s9"), activity.licenseables.map { it.licenseId })
        val row = { activity.recyclerView.findViewHolderForAdapterPosition(0)?.itemView }
        // The price comes from BillingClient asynchronously; with one item, the total in the
        // subtitle equals that row's price.
        settle { row()?.findViewById<TextView>(R.id.tvPrice)?.text.toString() == "$2.99" }
        assertEquals("$2.99", row()!!.findViewById<TextView>(R.id.tvPrice).text.toString())
        assertEquals("$2.99", activity.actionBar?.subtitle.toString())

        activity.findViewById<View>(R.id.bOrder).performClick()
        // The order form is an alert dialog, and findCard searches its view tree for the card
        // widget.
        val form = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        enterCard(findCard(form.window!!.decorView)!!)
        form.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        settle()

        // The refused payment leaves the photo unlicensed, the result RESULT_CANCELED and the
        // failure text in the latest dialog.
        assertTrue(activity.isNotLicensed)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).message.toString().contains("Stripe is not available"))
        // The rest of the test makes no server request for the photo, so it is removed here.
        server.media.removeIf { it.optString("id") == "s9" }

        // Removing the only row empties the cart, and the checkout then finishes.
        row()!!.findViewById<View>(R.id.bRemove).performClick()
        assertTrue(activity.licenseables.isEmpty())
        assertTrue(activity.isFinishing)
    }

    // J65: in the PayPal purchase mode, the credit screen of a premium template opens the PayPal checkout, which loads
    // the approval page of the order the server created; a cancel from the page closes it.
    @Test
    fun payPalCheckoutClosesOnTheCancelPage() {
        // The PayPal purchase mode is served through the server's remote config, as in the card
        // test.
        server.remoteConfig = JSONObject().put("pricing", JSONObject().put("purchase_mode", 3))
        val credit = Robolectric.buildActivity(AvailableCreditActivity::class.java, creditScreenFromAPremiumTemplate(proUser()).second).setup().get()
        waitFor("the remote configuration") { Dorderio.remoteConfig != null }
        credit.findViewById<View>(R.id.bBuyCredit).performClick()
        // The buy tap starts the PayPal checkout, passing the reason as an extra.
        val opened = shadowOf(credit).nextStartedActivity
        assertEquals("Pick premium template", opened.getStringExtra("argReason"))
        val activity = Robolectric.buildActivity(PayPalActivity::class.java, opened).setup().get()
        val webView = activity.findViewById<WebView>(R.id.wv)

        assertTrue(webView.settings.javaScriptEnabled)
        // The page loads only after the server has created the order, so the wait keys on the
        // WebView's last loaded URL.
        settle { shadowOf(webView).lastLoadedUrl != null }
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("web/paypal/checkout?token=PP-"))
        assertTrue(server.received.any { it.path.endsWith("payment/paypal/orders") })
        val client = shadowOf(webView).webViewClient
        // The client lets PayPal's own pages load in the WebView but takes over the app's cancel
        // URL and finishes the activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.paypal.com/checkoutnow?token=1"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://app.example/paypal/cancel?token=1"))
        assertTrue(activity.isFinishing)
    }

    /** Types a valid test card (number, expiry, CVC) into the card entry. */
    private fun enterCard(card: com.stripe.android.view.CardMultilineWidget) {
        (card.getChildAt(0) as TextView).text = "4242424242424242"
        (card.getChildAt(1) as TextView).text = "12/40"
        (card.getChildAt(2) as TextView).text = "123"
    }

    /**
     * Depth-first search for the first card widget in a view tree, or null when the tree has none.
     */
    private fun findCard(view: View): com.stripe.android.view.CardMultilineWidget? = when (view) {
        is com.stripe.android.view.CardMultilineWidget -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findCard(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Every SKU is priced in USD, and its micros must agree with its price string, e.g. $2.99 is
     * 2,990,000.
     */
    private fun sku(id: String, type: String, price: String, micros: Long) = com.android.billingclient.api.SkuDetails(
        JSONObject().put("productId", id).put("type", type).put("price", price).put("price_amount_micros", micros)
            .put("price_currency_code", "USD").toString())

    @Suppress("FunctionName")
    private fun JSONObjectString(orderId: String, sku: String, token: String) =
        org.json.JSONObject().put("orderId", orderId).put("productId", sku).put("purchaseToken", token)
            .put("purchaseState", 1).put("acknowledged", false).toString()
}
