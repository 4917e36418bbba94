// Stand-in for com.aurelhubert.ahbottomnavigation.AHBottomNavigation: a bottom bar of tabs (icon + title) with a
// current item and a tab-selected listener, that can slide out of view and back, and can reserve room for a
// translucent system navigation bar; a floating action button can be attached to follow it. c(i) is the R8 name of getViewAtPosition(i).
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AHBottomNavigation extends FrameLayout {

  public interface OnTabSelectedListener {
    /** Returns whether the selection is accepted. */
    boolean onTabSelected(int position, boolean wasSelected);
  }

  public enum TitleState { SHOW_WHEN_ACTIVE, ALWAYS_SHOW, ALWAYS_HIDE }

  private final List<AHBottomNavigationItem> items = new ArrayList<>();
  private final List<View> views = new ArrayList<>();
  private final LinearLayout container;
  private OnTabSelectedListener tabSelectedListener;
  private int currentItem = 0;
  private boolean hidden = false;
  private boolean behaviorTranslationEnabled = true;
  private boolean translucentNavigationEnabled = false;
  private int navigationBarHeight = 0;
  private int accentColor = 0xFF3F51B5;
  private int inactiveColor = 0xFF747474;
  private int defaultBackgroundColor = Color.WHITE;
  private TitleState titleState = TitleState.SHOW_WHEN_ACTIVE;
  private View fab;
  private int fabOffset;

  public AHBottomNavigation(Context context) {
    this(context, null);
  }

  public AHBottomNavigation(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AHBottomNavigation(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    container = new LinearLayout(context);
    container.setOrientation(LinearLayout.HORIZONTAL);
    addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
  }

  public void addItem(AHBottomNavigationItem item) {
    items.add(item);
    createItems();
  }

  public void addItems(List<AHBottomNavigationItem> newItems) {
    items.addAll(newItems);
    createItems();
  }

  public void removeAllItems() {
    items.clear();
    createItems();
  }

  public int getItemsCount() {
    return items.size();
  }

  public AHBottomNavigationItem getItem(int position) {
    return items.get(position);
  }

  public void setOnTabSelectedListener(OnTabSelectedListener listener) {
    this.tabSelectedListener = listener;
  }

  public void setAccentColor(int color) {
    accentColor = color;
    createItems();
  }

  public void setInactiveColor(int color) {
    inactiveColor = color;
    createItems();
  }

  public void setDefaultBackgroundColor(int color) {
    defaultBackgroundColor = color;
    createItems();
  }

  public void setTitleState(TitleState state) {
    titleState = state;
    createItems();
  }

  /** Rebuilds the tab views from the items (after an item's title or icon changed). */
  public void refresh() {
    createItems();
  }

  public int getCurrentItem() {
    return currentItem;
  }

  public void setCurrentItem(int position) {
    setCurrentItem(position, true);
  }

  public void setCurrentItem(int position, boolean useCallback) {
    if (position < 0 || position >= items.size()) return;
    boolean wasSelected = position == currentItem;
    if (useCallback && tabSelectedListener != null && !tabSelectedListener.onTabSelected(position, wasSelected)) {
      return;
    }
    currentItem = position;
    updateSelection();
  }

  public View getViewAtPosition(int position) {
    return position >= 0 && position < views.size() ? views.get(position) : null;
  }

  public View c(int position) {
    return getViewAtPosition(position);
  }

  public boolean isHidden() {
    return hidden;
  }

  public void hideBottomNavigation() {
    hideBottomNavigation(true);
  }

  public void hideBottomNavigation(boolean withAnimation) {
    hidden = true;
    moveTo(getHeight(), withAnimation);
  }

  public void restoreBottomNavigation() {
    restoreBottomNavigation(true);
  }

  public void restoreBottomNavigation(boolean withAnimation) {
    hidden = false;
    moveTo(0, withAnimation);
  }

  /** Makes the floating action button follow the bar as it hides and comes back, raised by offset px. */
  public void attachFab(View fab, int offset) {
    this.fab = fab;
    this.fabOffset = offset;
    followWithFab();
  }

  private void moveTo(float y, boolean withAnimation) {
    if (withAnimation) {
      animate().translationY(y).setDuration(300).setUpdateListener(a -> followWithFab()).start();
    } else {
      setTranslationY(y);
      followWithFab();
    }
  }

  private void followWithFab() {
    if (fab != null) fab.setTranslationY(getTranslationY() - fabOffset);
  }

  public boolean isBehaviorTranslationEnabled() {
    return behaviorTranslationEnabled;
  }

  public void setBehaviorTranslationEnabled(boolean enabled) {
    behaviorTranslationEnabled = enabled;
  }

  public boolean isTranslucentNavigationEnabled() {
    return translucentNavigationEnabled;
  }

  public void setTranslucentNavigationEnabled(boolean enabled) {
    translucentNavigationEnabled = enabled;
    applyBottomInset();
  }

  public int getNavigationBarHeight() {
    return navigationBarHeight;
  }

  public void setNavigationBarHeight(int height) {
    navigationBarHeight = height;
    applyBottomInset();
  }

  private void applyBottomInset() {
    setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), translucentNavigationEnabled ? navigationBarHeight : 0);
  }

  private void createItems() {
    container.removeAllViews();
    views.clear();
    setBackgroundColor(defaultBackgroundColor);
    Context context = getContext();
    int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
    int icon = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
    for (int i = 0; i < items.size(); i++) {
      AHBottomNavigationItem item = items.get(i);
      LinearLayout tab = new LinearLayout(context);
      tab.setOrientation(LinearLayout.VERTICAL);
      tab.setGravity(Gravity.CENTER);
      ImageView iv = new ImageView(context);
      Drawable d = item.getDrawable(context);
      if (d != null) iv.setImageDrawable(d.mutate());
      tab.addView(iv, new LinearLayout.LayoutParams(icon, icon));
      TextView tv = new TextView(context);
      tv.setText(item.getTitle(context));
      tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
      tv.setGravity(Gravity.CENTER);
      tv.setSingleLine(true);
      tab.addView(tv, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
      final int position = i;
      tab.setOnClickListener(v -> setCurrentItem(position, true));
      container.addView(tab, new LinearLayout.LayoutParams(0, height, 1f));
      views.add(tab);
    }
    if (currentItem >= items.size()) currentItem = 0;
    updateSelection();
  }

  private void updateSelection() {
    for (int i = 0; i < views.size(); i++) {
      LinearLayout tab = (LinearLayout) views.get(i);
      boolean selected = i == currentItem;
      int color = selected ? accentColor : inactiveColor;
      tab.setSelected(selected);
      ((ImageView) tab.getChildAt(0)).setImageTintList(ColorStateList.valueOf(color));
      TextView tv = (TextView) tab.getChildAt(1);
      tv.setTextColor(color);
      tv.setVisibility(titleState == TitleState.ALWAYS_HIDE || (titleState == TitleState.SHOW_WHEN_ACTIVE && !selected)
          ? View.GONE : View.VISIBLE);
    }
  }
}
