// Stand-in for com.squareup.picasso.Target (Picasso 2.71828): receives a loaded bitmap or the failure.
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public interface Target {
  void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from);

  void onBitmapFailed(Exception e, Drawable errorDrawable);

  void onPrepareLoad(Drawable placeHolderDrawable);
}
