// Stand-in for com.squareup.picasso.RequestCreator (Picasso 2.71828): describes one image load (size, crop,
// transformations, cache policies, placeholder/error) and starts it into an ImageView or a Target.
package com.squareup.picasso;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class RequestCreator {
  final Picasso picasso;
  final Uri uri;
  final int resourceId;
  int targetWidth;
  int targetHeight;
  boolean centerCrop;
  boolean centerInside;
  boolean deferred;
  final List<Transformation> transformations = new ArrayList<>();
  int memoryPolicy;
  int networkPolicy;
  int placeholderResId;
  Drawable placeholderDrawable;
  boolean setPlaceholder = true;
  int errorResId;
  Drawable errorDrawable;
  Object tag;

  RequestCreator(Picasso picasso, Uri uri, int resourceId) {
    this.picasso = picasso;
    this.uri = uri;
    this.resourceId = resourceId;
  }

  /** Resizes to the ImageView's size once it is known (into(ImageView) only). */
  public RequestCreator fit() {
    deferred = true;
    return this;
  }

  public RequestCreator resize(int targetWidth, int targetHeight) {
    // resize(0, 0) is accepted here, while Picasso rejects it and requires at least one positive
    // dimension.
    if (targetWidth < 0 || targetHeight < 0) throw new IllegalArgumentException("Width and height must be positive.");
    this.targetWidth = targetWidth;
    this.targetHeight = targetHeight;
    return this;
  }

  public RequestCreator centerCrop() {
    if (centerInside) throw new IllegalStateException("Center crop can not be used after calling centerInside");
    // Nothing here ever requires a size, while Picasso throws when the request is built if
    // centerCrop or centerInside has neither resize nor fit.
    centerCrop = true;
    return this;
  }

  public RequestCreator centerInside() {
    if (centerCrop) throw new IllegalStateException("Center inside can not be used after calling centerCrop");
    centerInside = true;
    return this;
  }

  public RequestCreator transform(Transformation transformation) {
    if (transformation == null) throw new IllegalArgumentException("Transformation must not be null.");
    transformations.add(transformation);
    return this;
  }

  public RequestCreator placeholder(int placeholderResId) {
    // Nothing is checked here, while Picasso throws for a zero id, for a second placeholder, or
    // after noPlaceholder().
    this.placeholderResId = placeholderResId;
    return this;
  }

  public RequestCreator placeholder(Drawable placeholderDrawable) {
    this.placeholderDrawable = placeholderDrawable;
    return this;
  }

  /** Keeps what the ImageView shows until the image arrives. */
  public RequestCreator noPlaceholder() {
    setPlaceholder = false;
    return this;
  }

  /** Images are shown at once here, so there is no fade to turn off. */
  public RequestCreator noFade() {
    return this;
  }

  public RequestCreator error(int errorResId) {
    // Nothing is checked here, while Picasso throws for a zero id or when an error image is
    // already set.
    this.errorResId = errorResId;
    return this;
  }

  public RequestCreator error(Drawable errorDrawable) {
    this.errorDrawable = errorDrawable;
    return this;
  }

  public RequestCreator tag(Object tag) {
    if (tag == null) throw new IllegalArgumentException("Tag invalid.");
    // A second tag here replaces the first, while Picasso throws "Tag already set."
    this.tag = tag;
    return this;
  }

  public RequestCreator memoryPolicy(MemoryPolicy policy, MemoryPolicy... additional) {
    memoryPolicy |= policy.index;
    for (MemoryPolicy p : additional) memoryPolicy |= p.index;
    return this;
  }

  public RequestCreator networkPolicy(NetworkPolicy policy, NetworkPolicy... additional) {
    networkPolicy |= policy.index;
    for (NetworkPolicy p : additional) networkPolicy |= p.index;
    return this;
  }

  public void into(ImageView target) {
    into(target, null);
  }

  public void into(final ImageView target, final Callback callback) {
    checkMain();
    if (target == null) throw new IllegalArgumentException("Target must not be null.");
    if (uri == null && resourceId == 0) {
      picasso.cancelRequest(target);
      if (setPlaceholder) target.setImageDrawable(placeholder());
      return;
    }
    if (deferred) {
      if (targetWidth != 0 || targetHeight != 0) throw new IllegalStateException("Fit cannot be used with resize.");
      int w = target.getWidth();
      int h = target.getHeight();
      if (w == 0 || h == 0) {
        // Waits for the first layout that gives the view a size.
        if (setPlaceholder) target.setImageDrawable(placeholder());
        target.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
          @Override
          public boolean onPreDraw() {
            if (target.getWidth() == 0 || target.getHeight() == 0) return true;
            target.getViewTreeObserver().removeOnPreDrawListener(this);
            startInto(target, callback, target.getWidth(), target.getHeight());
            return true;
          }
        });
        return;
      }
      startInto(target, callback, w, h);
      return;
    }
    startInto(target, callback, targetWidth, targetHeight);
  }

  private void startInto(ImageView target, Callback callback, int w, int h) {
    Action action = new Action(this, w, h, target, null, callback);
    android.graphics.Bitmap cached = action.readMemory();
    if (cached != null) {
      picasso.cancelRequest(target);
      target.setImageBitmap(cached);
      if (callback != null) callback.onSuccess();
      return;
    }
    if (setPlaceholder) target.setImageDrawable(placeholder());
    picasso.enqueue(action);
  }

  public void into(Target target) {
    checkMain();
    if (target == null) throw new IllegalArgumentException("Target must not be null.");
    if (deferred) throw new IllegalStateException("Fit cannot be used with a Target.");
    if (uri == null && resourceId == 0) {
      picasso.cancelRequest(target);
      // Here and in the cached and loading paths below, the placeholder is passed even after
      // noPlaceholder(), while Picasso passes null to onPrepareLoad in that case.
      target.onPrepareLoad(placeholder());
      return;
    }
    Action action = new Action(this, targetWidth, targetHeight, null, target, null);
    android.graphics.Bitmap cached = action.readMemory();
    if (cached != null) {
      picasso.cancelRequest(target);
      target.onBitmapLoaded(cached, Picasso.LoadedFrom.MEMORY);
      return;
    }
    target.onPrepareLoad(placeholder());
    picasso.enqueue(action);
  }

  Drawable placeholder() {
    return placeholderResId != 0 ? picasso.context.getDrawable(placeholderResId) : placeholderDrawable;
  }

  Drawable errorDrawable() {
    return errorResId != 0 ? picasso.context.getDrawable(errorResId) : errorDrawable;
  }

  private static void checkMain() {
    if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Method call should happen from the main thread.");
  }
}
