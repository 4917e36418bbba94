/*
 * Builds, fills and checks one step of an account setup dialog that asks about the user's
 * business, then saves the answers through updateUserDetails. The user type read in onCreate picks
 * one of two forms. Client users choose an agency or freelancer setup and tick the services they
 * offer. Every other type chooses a business age, an industry, a company size and a role.
 * setupViews fills the form from saved instance state first and from Cache.userDetails otherwise,
 * the set* methods store a choice and restyle its buttons, and submit checks those fields and
 * spinner positions before sending them.
 */
package com.dorderio.app.fragments.tour

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import setup.AccountSetupBase2
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.BusinessAge
import com.dorderio.app.model.BusinessEmployees
import com.dorderio.app.model.BusinessRole
import com.dorderio.app.model.BusinessService
import com.dorderio.app.model.BusinessSetup
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.UserType
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.getObject
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.prettified
import com.dorderio.core.util.putObject
import com.dorderio.core.util.showError
import com.dorderio.core.util.textString
import com.dorderio.core.util.toEnumName
import com.dorderio.core.view.TextInputEditText
import com.dorderio.core.view.TextView
import com.dorderio.menus.R
import com.dorderio.core.base.resString as stringOf
import com.dorderio.core.base.getString as stringPref
import com.dorderio.core.util.log
import com.dorderio.core.util.reportException as report
import com.dorderio.core.util.stackTrace
import model.BusinessCategory
import com.dorderio.menus.R.id as ViewIds
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.util.setTextColorRes

class SetupBusiness : AccountSetupBase2() {
    override val screen = DialogScreen.SETUP_BUSINESS
    override val screenId = 1
    /**
     * Cache of views keyed by view id. getOrFindView fills it and clearViews empties it when the
     * view hierarchy is destroyed.
     */
    private val views = mutableMapOf<Int, View>()

    /**
     * Stays null when the user properties hold no general-use value; in that case setupViews
     * builds no form and onActivityCreated redirects.
     */
    private var userType: UserType? = null
    /**
     * Set by setCategory from saved state, from a background load or from the picker event. submit
     * sends its name as company_industry, or an empty string while it is null.
     */
    private var category: BusinessCategory? = null
    private var age: BusinessAge? = null
    private var setup: BusinessSetup? = null

    @LayoutRes override val layoutResId = R.layout.dialog_setup_business

    /**
     * Fragments run onCreate before onActivityCreated, so userType has already been read here. A
     * missing type is reported, shown to the user, and sends the dialog back to the user type
     * screen.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (userType == null) {
            IllegalStateException(userPrefs().stringPref("prefsKeyDetails")).let {
                report(it)
                lifecycleActivity?.showContactErrorDialog(error = it)
            }

            goToScreen(DialogScreen.SETUP_USER_TYPE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The last value of dorderio_general_use (the user properties the welcome screen stores) decides which variant of the form is built.
        userType = Cache.userProperties?.get("dorderio_general_use")?.lastOrNull()?.let { UserType.valueOf(it.toEnumName()) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Enums are saved as ordinals and restored by indexing values(), so the enum order must
        // stay the same between save and restore.
        age?.let { outState.putInt("age", it.ordinal) }
        setup?.let { outState.putInt("setup", it.ordinal) }
        category?.let { outState.putObject("category", it) }
    }

    override fun initButtons(db: AlertDialog.Builder) {
        // Clicks on the positive button are handled in onDialogShow
        db.setPositiveButton(R.string.next) { _, _ -> }
        // Going back discards the answers on this screen; nothing is saved until submit succeeds.
        db.setNegativeButton(R.string.back) { _, _ -> goToScreen(DialogScreen.SETUP_USER_TYPE) }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun setupViews(savedInstanceState: Bundle?) {
        initScreen()

        // Leaves the screen without listeners or restored values; onActivityCreated handles the
        // redirect.
        if (userType == null)
            return

        (getOrFindView(ViewIds.tvTitle) as TextView).setText(
            when (userType) {
                UserType.CLIENTS -> R.string.great_now_lets_learn_about_the_business_you_work_for
                UserType.NOT_FOR_PROFIT -> R.string.great_now_lets_learn_about_the_your_not_for_profit
                else -> R.string.great_now_lets_learn_about_your_business
            }
        )
        (getOrFindView(ViewIds.tvMessage) as TextView).setText(
            when (userType) {
                UserType.CLIENTS -> R.string.i_am_set_up_as
                UserType.NOT_FOR_PROFIT -> R.string.how_new_is_the_organization_q
                else -> R.string.how_new_is_the_business_q
            }
        )

        if (userType == UserType.CLIENTS) {
            (getOrFindView(ViewIds.bAgency) as TextView).setOnClickListener { setSetup(BusinessSetup.AGENCY) }
            (getOrFindView(ViewIds.bFreelancer) as TextView).setOnClickListener { setSetup(BusinessSetup.FREELANCER) }
            (getOrFindView(ViewIds.cbOther) as com.dorderio.core.view.CheckBox).setOnCheckedChangeListener { _, checked ->
                (getOrFindView(ViewIds.etOther) as TextInputEditText).visibility = if (checked) View.VISIBLE else View.GONE

                // Clearing focus when the field is hidden keeps focus off a view that is gone.
                if (!checked)
                    (getOrFindView(ViewIds.etOther) as TextInputEditText).clearFocus()
            }
            (getOrFindView(ViewIds.etOther) as TextInputEditText).onImeAction {
                // The keyboard action on the free text field submits the form just as the positive
                // button does.
                submit(this@SetupBusiness)
            }

            (getOrFindView(ViewIds.cvBusinessAge) as CardView).visibility = View.GONE
            (getOrFindView(ViewIds.cvBusinessSetup) as CardView).visibility = View.VISIBLE
            (getOrFindView(ViewIds.sIndustry) as Spinner).visibility = View.GONE
            (getOrFindView(ViewIds.sEmployees) as Spinner).visibility = View.GONE
            (getOrFindView(ViewIds.sRole) as Spinner).visibility = View.GONE
            (getOrFindView(ViewIds.llServices) as LinearLayout).visibility = View.VISIBLE

            // A saved choice wins over the stored company_status. A stored value that names no
            // BusinessSetup is logged and ignored, which leaves setup null so that submit asks for
            // a choice.
            if (savedInstanceState != null && savedInstanceState.containsKey("setup")) {
                setSetup(BusinessSetup.values()[savedInstanceState.getInt("setup")])
            } else {
                Cache.userDetails!!["company_status"]?.lastOrNull()?.let {
                    try {
                        setSetup(BusinessSetup.valueOf(it.toEnumName()))
                    } catch (e: Throwable) {
                        log(2, stackTrace(e))
                    }
                }
            }

            // Each stored service is mapped to the llServices child at its enum ordinal, so the
            // children must follow the BusinessService order. The try expression yields null on
            // success and the exception on failure, so the let after it runs only for entries that
            // could not be mapped. Failure entries that begin with the prettified OTHER_SERVICE
            // name get their remainder put into etOther, and the other box is ticked.
            Cache.userDetails!!["dorderio_specific_use"]?.forEach {
                try {
                    ((getOrFindView(ViewIds.llServices) as LinearLayout)
                        .getChildAt(BusinessService.valueOf(it.toEnumName()).ordinal) as CheckBox).isChecked = true
                    null
                } catch (e: Throwable) {
                    log(2, stackTrace(e))
                    e
                }?.let { _ ->
                    // Entries that are not a known service may hold the free text of the "other" option
                    if (it.startsWith(BusinessService.OTHER_SERVICE.prettified())) {
                        (getOrFindView(ViewIds.etOther) as TextInputEditText).setText(
                            it.removePrefix(BusinessService.OTHER_SERVICE.prettified()).trim()
                        )
                        (getOrFindView(ViewIds.cbOther) as com.dorderio.core.view.CheckBox).isChecked = true
                    }
                }
            }
        } else {
            (getOrFindView(ViewIds.bNotLaunched) as TextView).setOnClickListener { setAge(BusinessAge.NOT_LAUNCHED) }
            (getOrFindView(ViewIds.bNew) as TextView).setOnClickListener { setAge(BusinessAge.NEW) }
            (getOrFindView(ViewIds.bEstablished) as TextView).setOnClickListener { setAge(BusinessAge.ESTABLISHED) }
            (getOrFindView(ViewIds.sIndustry) as Spinner).setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP)
                    toolbarActivity()?.openDialogScreen(DialogScreen.BUSINESS_CATEGORY_PICKER)
                // Returning true consumes every touch, so the spinner's own dropdown never opens.
                // The chosen category comes back through onEventMainThread instead.
                true
            }

            // Same precedence as the setup choice: saved state first, then the stored
            // company_status, and unknown names are logged and skipped.
            if (savedInstanceState != null && savedInstanceState.containsKey("age")) {
                setAge(BusinessAge.values()[savedInstanceState.getInt("age")])
            } else {
                Cache.userDetails!!["company_status"]?.lastOrNull()?.let {
                    try {
                        setAge(BusinessAge.valueOf(it.toEnumName()))
                    } catch (e: Throwable) {
                        log(2, stackTrace(e))
                    }
                }
            }

            // The !! requires the object saved by onSaveInstanceState to be readable again.
            if (savedInstanceState != null && savedInstanceState.containsKey("category")) {
                setCategory(savedInstanceState.getObject<BusinessCategory>("category")!!)
            } else {
                // The stored industry name is turned into a BusinessCategory on a background
                // thread and then handed to the UI thread. The value 0 is View.VISIBLE, so loading
                // is shown until then. If the activity is gone by that time, the result is
                // dropped.
                Cache.userDetails!!["company_industry"]?.lastOrNull()?.let { industry ->
                    setCategoryLoading(0)
                    doAsync {
                        val loaded = BusinessCategory(industry)
                        lifecycleActivity?.runOnUiThread {
                            setCategory(loaded)
                            setCategoryLoading(View.GONE)
                        }
                    }
                }
            }

            // Spinner position 0 counts as no choice, so enum index n sits at position n + 1.
            // Business users never see the role spinner, but it is preset to FOUNDER_CEO so that
            // the role check in submit passes. For example, if FOUNDER_CEO has ordinal 0, it is
            // set at position 1, and submit reads values()[1 - 1].
            if (userType == UserType.BUSINESS) {
                (getOrFindView(ViewIds.sRole) as Spinner).visibility = View.GONE
                (getOrFindView(ViewIds.sRole) as Spinner).setSelection(BusinessRole.FOUNDER_CEO.ordinal + 1)
            } else {
                // Other non-client users get their stored role selected at ordinal + 1.
                Cache.userDetails!!["role"]?.lastOrNull()
                    ?.let { (getOrFindView(ViewIds.sRole) as Spinner).setSelection(BusinessRole.valueOf(it.toEnumName()).ordinal + 1) }
            }
        }

        // submit stores the size as its prettified name minus the first character, so an "N" is
        // put back before valueOf. This runs for both form variants.
        Cache.userDetails!!["company_size"]?.lastOrNull()
            ?.let { (getOrFindView(ViewIds.sEmployees) as Spinner).setSelection(BusinessEmployees.valueOf("N${it.toEnumName()}").ordinal + 1) }
    }

    override fun onDialogShow(dialog: AlertDialog) {
        super.onDialogShow(dialog)

        // Setting the listener on the shown dialog's button replaces AlertDialog's default
        // dismiss-on-click. A failed check therefore leaves the form open, and only a successful
        // update moves to the next screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            submit(this)
        }
    }

    /**
     * Replaces the industry spinner's adapter with one item, the category title or the error text,
     * so the spinner only displays the choice. The safe cast and null checks make the call do
     * nothing when the view or activity is missing.
     */
    fun setCategory(category: BusinessCategory) {
        this.category = category

        (getOrFindView(ViewIds.sIndustry) as? Spinner)?.let { spIndustry ->
            lifecycleActivity?.let { activity ->
                ArrayAdapter(
                    activity,
                    R.layout.item_spinner,
                    arrayOf(category.title ?: stringOf(R.string.error))
                ).apply {
                    setDropDownViewResource(R.layout.item_spinner_dropdown)
                }.let {
                    spIndustry.adapter = it
                }
            }
        }
    }

    /**
     * The chosen age gets the gray2 background and gray7 text. The others get resource 0, which
     * clears the background, and gray5 text.
     */
    fun setAge(age: BusinessAge) {
        this.age = age
        (getOrFindView(ViewIds.flNotLaunched) as FrameLayout).setBackgroundResource(if (age == BusinessAge.NOT_LAUNCHED) R.color.gray2 else 0)
        (getOrFindView(ViewIds.bNotLaunched) as TextView).setTextColorRes(if (age == BusinessAge.NOT_LAUNCHED) R.color.gray7 else R.color.gray5)
        (getOrFindView(ViewIds.flNew) as FrameLayout).setBackgroundResource(if (age == BusinessAge.NEW) R.color.gray2 else 0)
        (getOrFindView(ViewIds.bNew) as TextView).setTextColorRes(if (age == BusinessAge.NEW) R.color.gray7 else R.color.gray5)
        (getOrFindView(ViewIds.flEstablished) as FrameLayout).setBackgroundResource(if (age == BusinessAge.ESTABLISHED) R.color.gray2 else 0)
        (getOrFindView(ViewIds.bEstablished) as TextView).setTextColorRes(if (age == BusinessAge.ESTABLISHED) R.color.gray7 else R.color.gray5)
    }

    /**
     * The employees spinner is shown only for agencies, and submit reads its position only when
     * setup is AGENCY.
     */
    fun setSetup(setup: BusinessSetup) {
        this.setup = setup
        (getOrFindView(ViewIds.sEmployees) as Spinner).visibility = if (setup == BusinessSetup.AGENCY) View.VISIBLE else View.GONE
        (getOrFindView(ViewIds.flAgency) as FrameLayout).setBackgroundResource(if (setup == BusinessSetup.AGENCY) R.color.gray2 else 0)
        (getOrFindView(ViewIds.bAgency) as TextView).setTextColorRes(if (setup == BusinessSetup.AGENCY) R.color.gray7 else R.color.gray5)
        (getOrFindView(ViewIds.flFreelancer) as FrameLayout).setBackgroundResource(if (setup == BusinessSetup.FREELANCER) R.color.gray2 else 0)
        (getOrFindView(ViewIds.bFreelancer) as TextView).setTextColorRes(if (setup == BusinessSetup.FREELANCER) R.color.gray7 else R.color.gray5)
    }


    // Events ----------------------------------------------------------------------------------------------------------

    fun onEventMainThread(event: Event) {
        // Only cmdCategorySelected is handled. Its payload must be a BusinessCategory, which the
        // industry picker supplies.
        when (event.type) {
            "cmdCategorySelected" -> {
                setCategory(event.payload as BusinessCategory)
            }
        }
    }


    //------------------------------------------ Class Functions -----------------------------------------

    companion object {
        const val defaultFlags = 0

        @JvmStatic
        fun submit(self: SetupBusiness) {
            // A ticked child at index i becomes BusinessService.values()[i]. Non-client forms send
            // no services.
            val servicesList =
                if (self.userType != UserType.CLIENTS) emptyList()
                else (0 until (self.getOrFindView(ViewIds.llServices) as LinearLayout).childCount).mapNotNull { index ->
                    ((self.getOrFindView(ViewIds.llServices) as LinearLayout).getChildAt(index) as CheckBox)
                        .takeIf { it.isChecked }?.let { _ -> BusinessService.values()[index] }
                }

            if (self.userType == UserType.CLIENTS && self.setup == null)
                (self.getOrFindView(ViewIds.cvBusinessSetup) as CardView).showError(R.string.select_an_option)
            else if (self.userType == UserType.CLIENTS && servicesList.isEmpty())
                (self.getOrFindView(ViewIds.llServices) as LinearLayout).showError(R.string.please_select_at_least_one_option)
            else if (self.userType == UserType.CLIENTS && self.getOrFindView(ViewIds.progressMain)?.visibility == View.VISIBLE == true) {
                // Already submitting
            } else if (self.userType != UserType.CLIENTS && self.age == null)
                (self.getOrFindView(ViewIds.cvBusinessAge) as CardView).showError(R.string.select_an_option)
            else if (self.userType != UserType.CLIENTS && (self.getOrFindView(ViewIds.sEmployees) as Spinner).selectedItemPosition == 0)
                (self.getOrFindView(ViewIds.sEmployees) as Spinner).showError(R.string.select_an_option)
            else if (self.userType != UserType.CLIENTS && (self.getOrFindView(ViewIds.sRole) as Spinner).selectedItemPosition == 0)
                (self.getOrFindView(ViewIds.sRole) as Spinner).showError(R.string.select_an_option)
            else if (self.userType != UserType.CLIENTS && self.getOrFindView(ViewIds.progressMain)?.visibility == View.VISIBLE == true) {
                // Already submitting
            } else {
                // Shows loading. Only onFailure hides it again, because success moves to another
                // screen.
                self.setCategoryLoading(0)

                if (self.userType == UserType.CLIENTS) {
                    // The size counts only for agencies with a real choice; position - 1 maps the
                    // spinner row to the enum.
                    val bs = if (self.setup == BusinessSetup.AGENCY && (self.getOrFindView(ViewIds.sEmployees) as Spinner).selectedItemPosition > 0) BusinessEmployees.values()[(self.getOrFindView(ViewIds.sEmployees) as Spinner).selectedItemPosition - 1] else null
                    // Each service is sent as its prettified name. OTHER_SERVICE gets a space and
                    // the typed text appended when that text is not empty, which is the form
                    // setupViews parses back.
                    val services = servicesList.map { service -> "${service.prettified()}${if (service == BusinessService.OTHER_SERVICE && (self.getOrFindView(ViewIds.etOther) as TextInputEditText).textString().isNotEmpty()) " " + (self.getOrFindView(ViewIds.etOther) as TextInputEditText).textString() else ""}" }

                    // Every service is passed as its own pair under the same dorderio_specific_use
                    // key. company_size drops the first character of the prettified size, or is
                    // empty when there is no size.
                    self.lifecycleActivity?.updateUserDetails(
                        "company_status" to self.setup!!.prettified(),
                        "company_size" to (bs?.prettified()?.substring(1) ?: ""),
                        *services.map { Pair("dorderio_specific_use", it) }.toTypedArray(),
                        onFailure = { self.setCategoryLoading(View.GONE) },
                        onSuccess = { self.goToScreen(DialogScreen.SETUP_CONFIRMATION) }
                    )
                } else {
                    // The industry is not validated, so a missing category is sent as an empty
                    // string.
                    val category = self.category?.name ?: ""
                    // Both positions were checked to be above 0, so subtracting 1 stays in range.
                    val bs = BusinessEmployees.values()[(self.getOrFindView(ViewIds.sEmployees) as Spinner).selectedItemPosition - 1]
                    val br = BusinessRole.values()[(self.getOrFindView(ViewIds.sRole) as Spinner).selectedItemPosition - 1]

                    self.lifecycleActivity?.updateUserDetails(
                        "company_status" to self.age!!.prettified(),
                        "company_industry" to category,
                        "company_size" to bs.prettified().substring(1),
                        "role" to br.prettified(),
                        onFailure = { self.setCategoryLoading(View.GONE) },
                        onSuccess = { self.goToScreen(DialogScreen.SETUP_CONFIRMATION) }
                    )
                }
            }

        }

    }

    /**
     * getOrPut is inline, so the inner return null leaves getOrFindView itself without storing
     * anything. A view that is not found is looked up again on the next call, while found views
     * are cached per id.
     */
    fun getOrFindView(res: Int): View? {
        return views.getOrPut(res) {
            return@getOrPut view?.findViewById(res) ?: return null
        }
    }

    /**
     * Dropping the cache makes lookups after a new view is created find views in the new hierarchy
     * rather than the destroyed one.
     */
    override fun clearViews() {
        views.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Runs after the base class has torn down the view, so no cached reference outlives it.
        clearViews()
    }
}
