// Stand-in for com.prolificinteractive.materialcalendarview.CalendarDay (material-calendarview 2.x, threetenbp):
// one day of the calendar, wrapping a LocalDate.
package com.prolificinteractive.materialcalendarview;

import org.threeten.bp.LocalDate;

/**
 * Unlike the library's CalendarDay, this one is not Parcelable, so it cannot be put in a Bundle or
 * an Intent extra.
 */
public final class CalendarDay {
  private final LocalDate date;

  private CalendarDay(LocalDate date) {
    this.date = date;
  }

  public static CalendarDay today() {
    return new CalendarDay(LocalDate.now());
  }

  public static CalendarDay from(LocalDate date) {
    return date == null ? null : new CalendarDay(date);
  }

  public static CalendarDay from(int year, int month, int day) {
    return new CalendarDay(LocalDate.of(year, month, day));
  }

  public LocalDate getDate() {
    return date;
  }

  public int getYear() {
    return date.getYear();
  }

  public int getMonth() {
    return date.getMonthValue();
  }

  public int getDay() {
    return date.getDayOfMonth();
  }

  public boolean isBefore(CalendarDay other) {
    return date.isBefore(other.date);
  }

  public boolean isAfter(CalendarDay other) {
    return date.isAfter(other.date);
  }

  public boolean isInRange(CalendarDay minDate, CalendarDay maxDate) {
    return !(minDate != null && minDate.isAfter(this)) && !(maxDate != null && maxDate.isBefore(this));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof CalendarDay && date.equals(((CalendarDay) o).date);
  }

  @Override
  public int hashCode() {
    return date.hashCode();
  }

  @Override
  public String toString() {
    return "CalendarDay{" + date.getYear() + "-" + date.getMonthValue() + "-" + date.getDayOfMonth() + "}";
  }
}
