// Stand-in for com.prolificinteractive.materialcalendarview.DayViewDecorator: decorates the days it accepts.
package com.prolificinteractive.materialcalendarview;

public interface DayViewDecorator {
  boolean shouldDecorate(CalendarDay day);

  void decorate(DayViewFacade view);
}
