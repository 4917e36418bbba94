// Stand-in for com.squareup.picasso.Transformation (Picasso 2.71828): a bitmap transform with a cache key.
package com.squareup.picasso;

import android.graphics.Bitmap;

public interface Transformation {
  Bitmap transform(Bitmap source);

  String key();
}
