package com.dorderio.app.fragments.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.model.UnitFilter
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.fragment.DialogScreenFragment
import de.greenrobot.event.EventBus

/**
 * Picks the paper/measurement unit (DialogScreen.UNIT_FILTER_PICKER): the units the server listed
 * (Cache.units), or the standard ones. The pick is kept (user pref paper_measure_unit and
 * Cache.paperMeasureUnit) and posted as "cmdUnitFilterSelected" with the UnitFilter.
 */
class UnitFilterPicker : DialogScreenFragment() {

    val units: List<UnitFilter>
        get() = Cache.units.toList().ifEmpty { SizeRepository().units }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val items = units
        return ListView(inflater.context).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, items)
            setOnItemClickListener { _, _, position, _ ->
                val unit = items[position]
                userPrefs.edit().putString("paper_measure_unit", unit.name).apply()
                Cache.paperMeasureUnit = unit.name
                EventBus.getDefault().post(Event("cmdUnitFilterSelected", data = unit))
                dismissAllowingStateLoss()
            }
        }
    }
}
