// Stand-in for com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem: one tab's title and icon, given as
// text/drawable or as resource ids.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class AHBottomNavigationItem {
  private String title = "";
  private int titleRes;
  private Drawable drawable;
  private int drawableRes;

  public AHBottomNavigationItem(String title, int drawableRes) {
    this.title = title;
    this.drawableRes = drawableRes;
  }

  public AHBottomNavigationItem(int titleRes, int drawableRes) {
    this.titleRes = titleRes;
    this.drawableRes = drawableRes;
  }

  public AHBottomNavigationItem(String title, Drawable drawable) {
    this.title = title;
    this.drawable = drawable;
  }

  public String getTitle(Context context) {
    return titleRes != 0 ? context.getString(titleRes) : title;
  }

  public void setTitle(String title) {
    this.title = title;
    this.titleRes = 0;
  }

  public void setTitle(int titleRes) {
    this.titleRes = titleRes;
    this.title = "";
  }

  public Drawable getDrawable(Context context) {
    return drawableRes != 0 ? context.getDrawable(drawableRes) : drawable;
  }

  public void setDrawable(int drawableRes) {
    this.drawableRes = drawableRes;
    this.drawable = null;
  }

  public void setDrawable(Drawable drawable) {
    this.drawable = drawable;
    this.drawableRes = 0;
  }
}
