// Stand-in for com.prolificinteractive.materialcalendarview.DayViewFacade: what decorators set on a day cell
// (background, text spans, disabled).
package com.prolificinteractive.materialcalendarview;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's facade also has setSelectionDrawable; this one does not.
 */
public class DayViewFacade {
  Drawable backgroundDrawable;
  final List<Object> spans = new ArrayList<>();
  boolean daysDisabled;

  DayViewFacade() {}

  public void setBackgroundDrawable(Drawable drawable) {
    if (drawable == null) throw new IllegalArgumentException("Cannot be null");
    backgroundDrawable = drawable;
  }

  public void addSpan(Object span) {
    spans.add(span);
  }

  public void setDaysDisabled(boolean daysDisabled) {
    this.daysDisabled = daysDisabled;
  }
}
