/*
 * Lists every ISO country by its name in the device's language, sorted by that name, and posts the
 * tapped one as cmdCountrySelected.
 */
package com.dorderio.app.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import com.dorderio.app.model.Country
import com.dorderio.app.model.Event
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.menus.R
import java.util.Locale

/** Picks a country; posts cmdCountrySelected with the Country. */
class CountryPicker : DialogScreenFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog shows these labels in this order, so which indexes straight into countries.
        val countries = Locale.getISOCountries().map { Country(it, Locale("", it).displayCountry) }.sortedBy { it.label }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.select_your_country)
            .setItems(countries.map { it.label }.toTypedArray()) { _, which ->
                Event("cmdCountrySelected", countries[which]).post()
            }.create()
    }
}
