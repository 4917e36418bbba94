// Stand-in for the removed kotlin-android-extensions plugin (kotlinx.android.synthetic): views of layout fragment_schedule.
package kotlinx.android.synthetic.main.fragment_schedule

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dorderio.menus.R
import com.prolificinteractive.materialcalendarview.MaterialCalendarView

/**
 * Found anew on every read; the plugin cached views per fragment.
 */
val Fragment.bSchedule: Button get() = view!!.findViewById<Button>(R.id.bSchedule)
val Fragment.calendar: MaterialCalendarView get() = view!!.findViewById<MaterialCalendarView>(R.id.calendar)
val Fragment.llEmpty: LinearLayout? get() = view?.findViewById<LinearLayout>(R.id.llEmpty)
val Fragment.tvDescription: TextView get() = view!!.findViewById<TextView>(R.id.tvDescription)
