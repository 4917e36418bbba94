// Stand-in for com.pixplicity.sharp.SharpPicture: the Picture an SVG was rendered into, and a Drawable of it.
package com.pixplicity.sharp;

import android.graphics.Picture;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;

public class SharpPicture {
  private final Picture picture;

  SharpPicture(Picture picture) {
    this.picture = picture;
  }

  public Picture getPicture() {
    return picture;
  }

  public Drawable getDrawable() {
    return new PictureDrawable(picture);
  }
}
