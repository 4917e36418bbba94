// Stand-in for com.prolificinteractive.materialcalendarview.CalendarMode: show a whole month or one week.
package com.prolificinteractive.materialcalendarview;

public enum CalendarMode {
  MONTHS(6),
  WEEKS(1);

  final int visibleWeeksCount;

  CalendarMode(int visibleWeeksCount) {
    this.visibleWeeksCount = visibleWeeksCount;
  }
}
