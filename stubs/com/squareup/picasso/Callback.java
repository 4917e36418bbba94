// Stand-in for com.squareup.picasso.Callback (Picasso 2.71828): told when an into(ImageView, Callback) load ends.
package com.squareup.picasso;

public interface Callback {
  void onSuccess();

  void onError(Exception e);
}
