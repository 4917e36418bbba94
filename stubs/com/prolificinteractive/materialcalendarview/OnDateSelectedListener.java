// Stand-in for com.prolificinteractive.materialcalendarview.OnDateSelectedListener: told when the user selects a day.
package com.prolificinteractive.materialcalendarview;

public interface OnDateSelectedListener {
  void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected);
}
