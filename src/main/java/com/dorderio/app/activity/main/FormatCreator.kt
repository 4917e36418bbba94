/*
 * Drives a screen for entering a custom page format (name, width, height and unit), as an
 * interface whose implementers supply the fragment or activity and the view bindings. onCreate
 * builds the unit toggle buttons from the size repository, filtered by a template collection read
 * from fragment arguments or the activity intent, and restores or preselects a unit. It also wires
 * a common-size picker that fills the fields and hooks the create button. Pressing create checks
 * the input against the chosen unit's bounds, then either saves a new custom format on a
 * background dispatcher or posts a selected format as an event. onSaveInstanceState stores the
 * checked unit under UNIT_KEY so setupUnits can restore it.
 */
package com.dorderio.app.activity.main

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.analyticsParams
import com.dorderio.app.model.Event
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Size
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.model.TemplateCollection
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.createCustomFormatGroup
import com.dorderio.app.utilities.formatsForSize
import com.dorderio.app.utilities.getCategoryOrder
import com.dorderio.app.utilities.getCustomFormats
import com.dorderio.app.utilities.getIdList
import com.dorderio.app.utilities.saveCategoryOrder
import com.dorderio.app.utilities.saveCustomFormats
import com.dorderio.app.utilities.saveIdList
import com.dorderio.app.utilities.showUnexpectedError
import com.dorderio.app.utilities.test.myFormats
import com.dorderio.app.utilities.usage
import com.dorderio.app.widget.TextFieldIcon
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.drawable
import com.dorderio.core.base.formatNumber
import com.dorderio.core.base.formattedString
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.base.string
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.clearError
import com.dorderio.core.util.inflate
import com.dorderio.core.util.launchSafe
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.ownAndTrueUnitLabel
import com.dorderio.core.util.parseDoubleOrNull
import com.dorderio.core.util.sanitizeDecimal
import com.dorderio.core.util.selectorDialog
import com.dorderio.core.util.setFiltersEdit
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.showError
import com.dorderio.core.util.showErrorMessage
import com.dorderio.core.util.textInputLayout
import com.dorderio.core.util.textString
import com.dorderio.core.util.toast
import com.dorderio.core.util.toastMessage
import com.dorderio.core.util.tryNullable
import com.dorderio.core.util.uiDispatcher
import com.dorderio.menus.R
import com.google.android.material.button.MaterialButtonToggleGroup
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext

interface FormatCreator {
    companion object {
        /**
         * Key read from the saved state, fragment arguments and intent extras alike, in that order
         * of precedence in setupUnits.
         */
        const val UNIT_KEY = "UNIT"
    }

    /**
     * Either host may be null; arguments and the lifecycle scope are taken from the fragment
     * first, then from the activity.
     */
    val fragment: Fragment?
    val contextActivity: ComponentActivity?

    fun onCreate(savedInstanceState: Bundle?) {
        // setupUnits adds the unit buttons and checks the starting unit; setupStandardSizes
        // installs the size picker and the decimal input filters.
        setupUnits(savedInstanceState)
        setupStandardSizes()
        // create is an Activity extension, so a click does nothing when contextActivity is null.
        createButton?.setOnClickListener { contextActivity?.create() }

        // Each binding is handed to its myFormats entry; any of them may be null here.
        myFormats.textField.name.set(nameEditText)
        myFormats.textField.width.set(widthEditText)
        myFormats.textField.height.set(heightEditText)
        myFormats.dropDown.selectCommonPaperSize.set(standardSizeEditText)
        myFormats.dropDown.unit.set(unitRadioGroup)
        myFormats.button.create.set(createButton)
    }

    /**
     * Saves only the unit; the text fields are left to the views themselves.
     */
    fun onSaveInstanceState(outState: Bundle) {
        val unit = tryNullable {
            // A checked id of -1 means no button is checked. The checked button's tag holds its
            // unit, matched against sizeRepository.units; firstOrNull and tryNullable turn any
            // miss or error into a null unit.
            if (unitRadioGroup?.checkedButtonId != -1)
                unitRadioGroup?.let { group ->
                    val tag = group.findViewById<View>(group.checkedButtonId)?.tag
                    sizeRepository.units.firstOrNull { it == tag }
                }
            else null
        }

        if (unit != null)
            // The name is saved, and setupUnits matches it case-insensitively against
            // sizeRepository.units.
            outState.putString(UNIT_KEY, unit.name)
        else
            outState.remove(UNIT_KEY)
    }

    /** Whether the created format is saved as a custom format. Otherwise it is only selected. */
    val isAddFormat: Boolean
        get() = nameEditText != null

    // region Template presets

    val sizeRepository: SizeRepository
        get() = Dorderio.sizeRepository

    val formatsRepository: FormatsRepository
        get() = Dorderio.formatsRepository

    /**
     * Reads an ordinal under "argTemplatesCollection"; a missing key or -1 gives no collection.
     */
    val preselectedCollection: TemplateCollection?
        get() {
            // If the fragment exists but has no arguments, run yields null and the intent is used;
            // arguments without the key yield -1 and stop the fallback.
            val i = fragment?.run { arguments?.getInt("argTemplatesCollection", -1) }
                ?: contextActivity?.intent?.getIntExtra("argTemplatesCollection", -1)
            // The value indexes TemplateCollection.values(), so 0 maps to the first constant.
            return if (i != null && i > -1) TemplateCollection.values()[i] else null
        }

    // endregion

    // region Bindings

    val createButton: View?
    val unitRadioGroup: MaterialButtonToggleGroup?
    val widthEditText: EditText?
    val heightEditText: EditText?
    val nameEditText: EditText?
    val standardSizeEditText: EditText?

    // endregion

    // region Helpers

    private fun Activity.create() {
        // Validates the fields, then saves or selects a format; any unexpected error is caught at
        // the bottom.
        try {
            // Errors accumulate in this flag so every bad field shows its message in one pass, not
            // just the first.
            var invalid = false
            // Old error messages are cleared so only the current pass's failures are shown.
            nameEditText?.clearError()
            widthEditText?.clearError()
            heightEditText?.clearError()
            val name = nameEditText?.textString
            // Same unit lookup as onSaveInstanceState: the checked button's tag is matched against
            // the repository units.
            val unit = tryNullable {
                if (unitRadioGroup?.checkedButtonId != -1)
                    unitRadioGroup?.let { group ->
                        val tag = group.findViewById<View>(group.checkedButtonId)?.tag
                        sizeRepository.units.firstOrNull { it == tag }
                    }
                else null
            }
            // Empty or unparsable text becomes 0.0, which is then reported by the minimum check
            // whenever the unit's minimum is above zero.
            val width = widthEditText?.textString?.parseDoubleOrNull() ?: 0.0
            val height = heightEditText?.textString?.parseDoubleOrNull() ?: 0.0

            // Without a unit, name and size are not checked; only the toast is shown.
            if (unit == null) {
                toast(R.string.invalid_unit)
                invalid = true
            } else {
                val unitLabel = unit.name.ownAndTrueUnitLabel

                // A name is required only when the format is to be saved, that is, when a name
                // field is bound.
                if (isAddFormat && (name.isNullOrEmpty())) {
                    nameEditText?.showError(R.string.format_name_empty)
                    invalid = true
                }

                // Bounds are inclusive: with minWidth 1 and maxWidth 100, a width of 0.5 shows the
                // minimum message, 150 the maximum one, and 100 passes.
                if (width < unit.minWidth) {
                    widthEditText?.showErrorMessage(
                        formattedString(
                            R.string.the_minimum_allowed_width_is_s1_s2,
                            formatNumber(unit.minWidth),
                            unitLabel
                        )
                    )
                    invalid = true
                } else if (width > unit.maxWidth) {
                    widthEditText?.showErrorMessage(
                        formattedString(
                            R.string.the_maximum_allowed_width_is_s1_s2,
                            formatNumber(unit.maxWidth),
                            unitLabel
                        )
                    )
                    invalid = true
                }

                // Height is checked independently of width, so both fields can show errors at
                // once.
                if (height < unit.minHeight) {
                    heightEditText?.showErrorMessage(
                        formattedString(
                            R.string.the_minimum_allowed_height_is_s1_s2,
                            formatNumber(unit.minHeight),
                            unitLabel
                        )
                    )
                    invalid = true
                } else if (height > unit.maxHeight) {
                    heightEditText?.showErrorMessage(
                        formattedString(
                            R.string.the_maximum_allowed_height_is_s1_s2,
                            formatNumber(unit.maxHeight),
                            unitLabel
                        )
                    )
                    invalid = true
                }
            }

            // Name, width, height and unit were captured in locals above, so clearing the fields
            // does not affect what is saved or posted.
            if (!invalid) {
                hideKeyboard()
                nameEditText?.setText(null)
                widthEditText?.setText(null)
                heightEditText?.setText(null)
                if (isAddFormat)
                    (fragment ?: contextActivity)?.lifecycleScope?.launchSafe {
                        // The !! operators cannot fail here: validation rejects a null or empty
                        // name when isAddFormat holds, and invalid stays false only when a unit
                        // was found. The unit is passed as its label string.
                        val format = createFormat(name!!, Size(width, height), unit!!.name.ownAndTrueUnitLabel)
                        toastMessage(formattedString(R.string.added_format_s, format.name))
                    }
                else {
                    // In select mode nothing is stored; an id-0 custom LayoutFormat with Float
                    // sizes is posted, tagged with this activity's hashCode.
                    Event(
                        "cmdFormatSelected",
                        id = this@create.hashCode(),
                        format = LayoutFormat().apply {
                            id = 0L
                            this.width = width.toFloat()
                            this.height = height.toFloat()
                            this.unit = unit!!.name
                            custom = true
                        }
                    ).post()
                }
            }
        } catch (e: Throwable) {
            // Cancellation is rethrown so coroutine cancellation still propagates; other errors
            // are logged and a generic error is shown.
            if (e is CancellationException) throw e
            logThrowable(6, e)
            showUnexpectedError()
        }
    }

    /**
     * Runs on backgroundDispatcher, updates stored formats, repository groups and category order,
     * and returns the new format for the toast.
     */
    private suspend fun createFormat(name: String, size: Size, unit: String): LayoutFormat =
        withContext(backgroundDispatcher) {
            // If a format already exists for this size and unit, it is cloned so its other
            // properties carry over before the fields are overwritten.
            val existingCustomFormat = formatsForSize(size, unit).firstOrNull()
            val newFormat = (existingCustomFormat?.clone() ?: LayoutFormat().apply {
                id = 0L
            }).apply {
                width = size.width
                height = size.height
                this.unit = unit
            }.apply {
                // Masking with Long.MAX_VALUE clears the sign bit, giving 0 to Long.MAX_VALUE, so
                // the negated id is zero or negative; a masked value of 42 becomes -42.
                id = -(UUID.randomUUID().mostSignificantBits and Long.MAX_VALUE)
                this.name = name
                width = size.width
                height = size.height
                this.unit = unit
                custom = true
            }

            // With width 210, height 297 and unit "mm", the size parameter reads "210.0x297.0mm",
            // because the format's sizes print as Floats.
            Analytics.track(
                "Added custom format",
                analyticsParams("size", "${newFormat.width}x${newFormat.height}$unit")
            )

            // The newest format goes to index 0 and the whole list is saved again.
            val formatsWithNewFormatAtTheTop = getCustomFormats().apply { add(0, newFormat) }
            saveCustomFormats(formatsWithNewFormatAtTheTop)

            // Its id is also put at the front of the "CUSTOM_FORMATS" id list.
            val pinnedFormats = getIdList("CUSTOM_FORMATS").apply {
                add(0, newFormat.id)
            }
            saveIdList(pinnedFormats, "CUSTOM_FORMATS")

            // A list of size 1 means there were no custom formats before this one.
            if (formatsWithNewFormatAtTheTop.size == 1) { // A new "Custom" category has been added
                val recentlyCategories = getCategoryOrder()
                // An empty saved order is left as is; otherwise the custom category is put first.
                if (recentlyCategories.isNotEmpty()) {
                    recentlyCategories.add(0, "CUSTOM_FORMATS")
                    saveCategoryOrder(recentlyCategories)
                }

                // A fresh custom group is put at the front of the repository's groups.
                val customCategory = createCustomFormatGroup(formatsWithNewFormatAtTheTop)
                formatsRepository.getFormatGroups()
                    .toMutableList()
                    .apply { add(0, customCategory) }
                    .let(formatsRepository::updateFormatGroups)

                // Posted on the UI dispatcher; data = true marks that the custom category was just
                // created.
                withContext(uiDispatcher) {
                    Event(
                        "cmdAddCustomFormat",
                        id = contextActivity?.hashCode() ?: 0,
                        format = newFormat,
                        data = true
                    ).post()
                }
            } else {
                // The existing custom group's formats are replaced in place and the list is
                // written back; if no group has that id, the groups are saved unchanged.
                val formatGroups = formatsRepository.getFormatGroups()
                val customCategory = formatGroups.firstOrNull { it.id == "CUSTOM_FORMATS" }
                customCategory?.formats = formatsWithNewFormatAtTheTop
                formatsRepository.updateFormatGroups(formatGroups)

                // data = false tells listeners the format joined an existing custom category.
                withContext(uiDispatcher) {
                    Event(
                        "cmdAddCustomFormat",
                        id = contextActivity?.hashCode() ?: 0,
                        format = newFormat,
                        data = false
                    ).post()
                }
            }

            newFormat
        }

    // endregion

    // region Setup

    @SuppressLint("ClickableViewAccessibility")
    private fun setupStandardSizes() {
        // Only sizes flagged custom are offered; PRINTABLES drops px sizes and SOCIAL_MEDIA keeps
        // only px sizes, compared case-insensitively.
        val collection = preselectedCollection
        val commonSizes = sizeRepository.standardSizeGroups.flatMap { group -> group.sizes.filter { it.custom } }
            .let { sizes ->
                when (collection) {
                    TemplateCollection.PRINTABLES -> sizes.filterNot { it.unit.equals("px", true) }
                    TemplateCollection.SOCIAL_MEDIA -> sizes.filter { it.unit.equals("px", true) }
                    else -> sizes
                }
            }

        // The picker opens on ACTION_UP and the event is consumed; other actions return false and
        // go on to the view.
        standardSizeEditText?.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val dialog = contextActivity?.selectorDialog(
                    string(R.string.select_common_paper_size),
                    commonSizes.map {
                        formattedString(
                            R.string.s1_s2_in_brackets,
                            it.name,
                            "${formatNumber(it.size.width)} × ${formatNumber(it.size.height)} ${it.unit}"
                        )
                    }
                ) { index ->
                    val sizeToUse = commonSizes[index]

                    val currentName: CharSequence? = nameEditText?.textString
                    // The name is replaced only if it is empty or still a common size name: "A4"
                    // is replaced when "A5" is picked, but a typed "Menu" is kept.
                    if (currentName.isNullOrEmpty() || commonSizes.any { it.name == currentName }) {
                        nameEditText?.setText(sizeToUse.name)
                    }
                    // Sizes are turned to text and passed through the same sanitizeDecimal used as
                    // the input filter.
                    widthEditText?.setText(sizeToUse.size.width.toString().sanitizeDecimal())
                    heightEditText?.setText(sizeToUse.size.height.toString().sanitizeDecimal())

                    // If no unit matches, indexOfFirst gives -1 and the index throws; the error is
                    // logged and the checked unit stays as it was.
                    try {
                        unitRadioGroup?.let { radioGroup ->
                            val unitIndex = sizeRepository.units.indexOfFirst {
                                it.name.equals(sizeToUse.unit, true)
                            }
                            // findViewWithTag compares by equals against the unit objects that
                            // setupUnits set as button tags.
                            radioGroup.findViewWithTag<View>(sizeRepository.units[unitIndex])
                                ?.let { radioGroup.check(it.id) }
                        }
                    } catch (e: Throwable) {
                        if (e is CancellationException) throw e
                        logThrowable(6, e)
                    }
                }

                dialog.showDialog()
                // performClick keeps click handling for accessibility, since the touch listener
                // consumes the event.
                v.performClick()
                true
            } else false
        }

        // Typed width and height text is run through sanitizeDecimal.
        widthEditText?.setFiltersEdit { it.sanitizeDecimal() }
        heightEditText?.setFiltersEdit { it.sanitizeDecimal() }
    }

    /**
     * Builds the unit buttons, checks the starting unit and adds labelled icons to the size
     * fields.
     */
    private fun setupUnits(savedInstanceState: Bundle?) {
        val collection = preselectedCollection

        // A button is inflated and tagged with the unit object for every unit, but only those
        // passing the collection filter are added to the group.
        sizeRepository.units.forEach { unit ->
            val button = unitRadioGroup?.let { it.inflate(R.layout.item_unit, false) as TextView }
            button?.text = unit.name.ownAndTrueUnitLabel
            button?.tag = unit

            if (
                when (collection) {
                    TemplateCollection.PRINTABLES -> !unit.name.equals("px", true)
                    TemplateCollection.SOCIAL_MEDIA -> unit.name.equals("px", true)
                    else -> true
                }
            ) {
                unitRadioGroup?.addView(button)
            }
        }

        // Precedence: saved state, then fragment arguments, then the intent extra, then a default
        // chosen by the collection.
        val key = savedInstanceState?.getString(UNIT_KEY)
            ?: fragment?.arguments?.getString(UNIT_KEY)
            ?: contextActivity?.intent?.getStringExtra(UNIT_KEY)
            ?: when (collection) {
                TemplateCollection.PRINTABLES -> usage.customLayoutCreationUnits.first()
                TemplateCollection.SOCIAL_MEDIA -> "px"
                else -> null
            }

        // The match ignores case; a null key gives no unit.
        val unit = sizeRepository.units.firstOrNull { it.name.equals(key, true) }
        if (sizeRepository.units.isNotEmpty()) {
            unitRadioGroup?.let { radioGroup ->
                val id = (unit?.let { radioGroup.findViewWithTag<View>(it)?.id }) ?: 0
                radioGroup.check(id)
            }
        }

        // The rest needs the activity's resources and theme, so it stops here without one.
        val contextActivity = contextActivity ?: return

        // Falls back to plain black if the selector cannot be resolved.
        val iconColor = ResourcesCompat.getColorStateList(
            contextActivity.resources,
            R.color.mtrl_outlined_icon_color_selector,
            contextActivity.theme
        ) ?: ColorStateList.valueOf(Color.BLACK)

        val backgroundColor = ResourcesCompat.getColorStateList(
            contextActivity.resources,
            R.color.mtrl_outlined_icon_background_color_selector,
            contextActivity.theme
        )

        // Each size field gets a start icon built from an abbreviation, the field's text size and
        // a tinted drawable.
        widthEditText?.let { editText ->
            editText.textInputLayout?.apply {
                startIconDrawable = TextFieldIcon(
                    string(R.string.width_abbreviation),
                    iconColor,
                    editText.textSize,
                    backgroundColor,
                    dpToPx(12f),
                    dpToPx(4f),
                    drawable(contextActivity, R.drawable.ic_width_24dp).apply {
                        setTintList(iconColor)
                    }
                )
            }
        }

        heightEditText?.let { editText ->
            editText.textInputLayout?.apply {
                // Unlike the width icon, the height icon is given one more argument, dpToPx(-2f).
                startIconDrawable = TextFieldIcon(
                    string(R.string.height_abbreviated),
                    iconColor,
                    editText.textSize,
                    backgroundColor,
                    dpToPx(12f),
                    dpToPx(4f),
                    drawable(contextActivity, R.drawable.ic_height_24dp).apply {
                        setTintList(iconColor)
                    },
                    dpToPx(-2f)
                )
            }
        }
    }

    // endregion

}
