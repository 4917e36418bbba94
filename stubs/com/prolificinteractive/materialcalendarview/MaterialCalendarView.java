// Stand-in for com.prolificinteractive.materialcalendarview.MaterialCalendarView (2.x API, threetenbp): a simple
// working calendar -- a header (id header) with previous/next buttons and the month name (id month_name), a row of
// weekday names, and one (WEEKS) or six (MONTHS) rows of day cells. Days outside the minimum/maximum or disabled
// by a decorator can't be tapped; decorators set backgrounds, spans and disabled state; a tap selects one day and
// tells the OnDateSelectedListener.
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorderio.menus.R;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.TextStyle;
import org.threeten.bp.temporal.TemporalAdjusters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MaterialCalendarView extends LinearLayout {

  public class State {
    final CalendarMode calendarMode;
    final DayOfWeek firstDayOfWeek;
    final CalendarDay minDate;
    final CalendarDay maxDate;

    State(StateBuilder b) {
      calendarMode = b.calendarMode;
      firstDayOfWeek = b.firstDayOfWeek;
      minDate = b.minDate;
      maxDate = b.maxDate;
    }

    public StateBuilder edit() {
      return new StateBuilder(this);
    }
  }

  public class StateBuilder {
    CalendarMode calendarMode = CalendarMode.MONTHS;
    /**
     * Sunday is fixed as the default, whereas the library takes the first day of the week from the
     * default locale.
     */
    DayOfWeek firstDayOfWeek = DayOfWeek.SUNDAY;
    CalendarDay minDate;
    CalendarDay maxDate;

    StateBuilder() {}

    StateBuilder(State s) {
      calendarMode = s.calendarMode;
      firstDayOfWeek = s.firstDayOfWeek;
      minDate = s.minDate;
      maxDate = s.maxDate;
    }

    public StateBuilder setCalendarDisplayMode(CalendarMode mode) {
      calendarMode = mode;
      return this;
    }

    public StateBuilder setFirstDayOfWeek(DayOfWeek day) {
      firstDayOfWeek = day;
      return this;
    }

    public StateBuilder setMinimumDate(CalendarDay day) {
      minDate = day;
      return this;
    }

    public StateBuilder setMaximumDate(CalendarDay day) {
      maxDate = day;
      return this;
    }

    public void commit() {
      state = new State(this);
      rebuild();
    }
  }

  private State state = new State(new StateBuilder());
  private LocalDate currentDate = LocalDate.now();
  private final List<CalendarDay> selectedDates = new ArrayList<>();
  private final List<DayViewDecorator> decorators = new ArrayList<>();
  private OnDateSelectedListener listener;
  private final TextView monthName;
  private final LinearLayout weekdays;
  private final LinearLayout days;
  /**
   * Selection color is fixed here; the library takes it from the theme or from setSelectionColor.
   */
  private final int accentColor = 0xFF3F51B5;

  public MaterialCalendarView(Context context) {
    this(context, null);
  }

  /**
   * The mcv_ attributes from XML are not read here, whereas the library applies them, so calendar
   * mode, first day of week and colors keep the defaults set in code.
   */
  public MaterialCalendarView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(VERTICAL);
    LinearLayout header = new LinearLayout(context);
    header.setId(R.id.header);
    header.setOrientation(HORIZONTAL);
    header.setGravity(Gravity.CENTER_VERTICAL);
    TextView prev = headerButton("\u2039");
    prev.setOnClickListener(v -> page(-1));
    monthName = new TextView(context);
    monthName.setId(R.id.month_name);
    monthName.setGravity(Gravity.CENTER);
    monthName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    TextView next = headerButton("\u203A");
    next.setOnClickListener(v -> page(1));
    header.addView(prev, new LayoutParams(dp(48), dp(48)));
    header.addView(monthName, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    header.addView(next, new LayoutParams(dp(48), dp(48)));
    addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    weekdays = new LinearLayout(context);
    addView(weekdays, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    days = new LinearLayout(context);
    days.setOrientation(VERTICAL);
    addView(days, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    rebuild();
  }

  public State state() {
    return state;
  }

  public CalendarMode getCalendarMode() {
    return state.calendarMode;
  }

  public void addDecorator(DayViewDecorator decorator) {
    if (decorator == null) return;
    decorators.add(decorator);
    rebuild();
  }

  public void addDecorators(Collection<? extends DayViewDecorator> list) {
    if (list == null) return;
    decorators.addAll(list);
    rebuild();
  }

  public void removeDecorators() {
    decorators.clear();
    rebuild();
  }

  public void setOnDateChangedListener(OnDateSelectedListener listener) {
    this.listener = listener;
  }

  public CalendarDay getSelectedDate() {
    return selectedDates.isEmpty() ? null : selectedDates.get(selectedDates.size() - 1);
  }

  public void setSelectedDate(CalendarDay date) {
    selectedDates.clear();
    if (date != null) selectedDates.add(date);
    rebuild();
  }

  public void setSelectedDate(LocalDate date) {
    setSelectedDate(CalendarDay.from(date));
  }

  public List<CalendarDay> getSelectedDates() {
    return Collections.unmodifiableList(new ArrayList<>(selectedDates));
  }

  public void clearSelection() {
    selectedDates.clear();
    rebuild();
  }

  /**
   * Returns the stored day as it is; the library returns the first day of the shown month or week.
   */
  public CalendarDay getCurrentDate() {
    return CalendarDay.from(currentDate);
  }

  public void setCurrentDate(LocalDate date) {
    if (date == null) return;
    currentDate = date;
    rebuild();
  }

  public void setCurrentDate(CalendarDay day) {
    if (day != null) setCurrentDate(day.getDate());
  }

  /**
   * Paging is not limited by the minimum and maximum dates, unlike the library, whose pager only
   * spans that range.
   */
  private void page(int direction) {
    currentDate = state.calendarMode == CalendarMode.WEEKS ? currentDate.plusWeeks(direction) : currentDate.plusMonths(direction);
    rebuild();
  }

  private LocalDate firstShown() {
    LocalDate anchor = state.calendarMode == CalendarMode.WEEKS ? currentDate : currentDate.withDayOfMonth(1);
    return anchor.with(TemporalAdjusters.previousOrSame(state.firstDayOfWeek));
  }

  private void rebuild() {
    if (days == null) return;
    Context context = getContext();
    monthName.setText(currentDate.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault()) + " " + currentDate.getYear());
    weekdays.removeAllViews();
    for (int i = 0; i < 7; i++) {
      TextView tv = new TextView(context);
      tv.setGravity(Gravity.CENTER);
      tv.setText(state.firstDayOfWeek.plus(i).getDisplayName(TextStyle.SHORT, Locale.getDefault()));
      weekdays.addView(tv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }
    days.removeAllViews();
    LocalDate day = firstShown();
    for (int week = 0; week < state.calendarMode.visibleWeeksCount; week++) {
      LinearLayout row = new LinearLayout(context);
      for (int i = 0; i < 7; i++, day = day.plusDays(1)) {
        row.addView(dayView(day), new LayoutParams(0, dp(44), 1f));
      }
      days.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
  }

  private TextView dayView(LocalDate date) {
    final CalendarDay day = CalendarDay.from(date);
    DayViewFacade facade = new DayViewFacade();
    for (DayViewDecorator d : decorators) {
      if (d.shouldDecorate(day)) d.decorate(facade);
    }
    TextView tv = new TextView(getContext());
    tv.setGravity(Gravity.CENTER);
    SpannableString text = new SpannableString(String.valueOf(date.getDayOfMonth()));
    for (Object span : facade.spans) text.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    tv.setText(text);
    // Days of the neighbouring months stay visible in gray and can be tapped, while the library
    // hides them by default in month mode.
    boolean inMonth = state.calendarMode == CalendarMode.WEEKS || date.getMonth() == currentDate.getMonth();
    boolean enabled = !facade.daysDisabled && day.isInRange(state.minDate, state.maxDate);
    boolean selected = selectedDates.contains(day);
    tv.setEnabled(enabled);
    tv.setSelected(selected);
    tv.setTextColor(!enabled || !inMonth ? Color.LTGRAY : selected ? Color.WHITE : Color.DKGRAY);
    if (selected) tv.setTypeface(Typeface.DEFAULT_BOLD);
    Drawable background = facade.backgroundDrawable;
    if (selected) {
      GradientDrawable circle = new GradientDrawable();
      circle.setShape(GradientDrawable.OVAL);
      circle.setColor(accentColor);
      background = background == null ? circle : new LayerDrawable(new Drawable[] {background, circle});
    }
    tv.setBackground(background);
    if (enabled) {
      tv.setOnClickListener(v -> {
        selectedDates.clear();
        selectedDates.add(day);
        if (!inMonth) currentDate = day.getDate();
        rebuild();
        if (listener != null) listener.onDateSelected(this, day, true);
      });
    }
    return tv;
  }

  private TextView headerButton(String label) {
    TextView b = new TextView(getContext());
    b.setText(label);
    b.setGravity(Gravity.CENTER);
    b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
    return b;
  }

  private int dp(int v) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
  }
}
