// Part of the com.squareup.picasso stand-in (Picasso 2.71828's internal request runner): fetches, decodes, resizes
// and transforms one image on a worker thread, then delivers it on the main thread.
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.Future;

import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;

final class Action implements Runnable {
  final RequestCreator data;
  final Picasso picasso;
  final int width;
  final int height;
  final WeakReference<ImageView> view;
  final Target target;
  final Callback callback;
  final Object tag;
  final String key;
  volatile boolean cancelled;
  volatile Future<?> future;

  Action(RequestCreator data, int width, int height, ImageView view, Target target, Callback callback) {
    this.data = data;
    this.picasso = data.picasso;
    this.width = width;
    this.height = height;
    this.view = view != null ? new WeakReference<>(view) : null;
    this.target = target;
    this.callback = callback;
    this.tag = data.tag;
    StringBuilder sb = new StringBuilder(data.uri != null ? data.uri.toString() : "res:" + data.resourceId).append('\n');
    sb.append(width).append('x').append(height);
    if (data.centerCrop) sb.append(" crop");
    if (data.centerInside) sb.append(" inside");
    for (Transformation t : data.transformations) sb.append('\n').append(t.key());
    this.key = sb.toString();
  }

  Object target() {
    return view != null ? view.get() : target;
  }

  void cancel() {
    cancelled = true;
    Future<?> f = future;
    if (f != null) f.cancel(false);
  }

  Bitmap readMemory() {
    if ((data.memoryPolicy & MemoryPolicy.NO_CACHE.index) != 0) return null;
    return picasso.memoryCache.get(key);
  }

  @Override
  public void run() {
    if (cancelled) return;
    Bitmap result = null;
    Picasso.LoadedFrom from = Picasso.LoadedFrom.DISK;
    Exception error = null;
    try {
      result = readMemory();
      if (result != null) {
        from = Picasso.LoadedFrom.MEMORY;
      } else {
        Object[] loaded = load();
        result = (Bitmap) loaded[0];
        from = (Picasso.LoadedFrom) loaded[1];
        if (result == null) throw new IOException("Failed to decode " + key.substring(0, key.indexOf('\n')));
        result = resize(result);
        for (Transformation t : data.transformations) {
          Bitmap next = t.transform(result);
          // A null result travels the normal error path here, whereas Picasso throws a
          // NullPointerException on the main thread.
          if (next == null) throw new NullPointerException("Transformation " + t.key() + " returned null");
          result = next;
        }
        if ((data.memoryPolicy & MemoryPolicy.NO_STORE.index) == 0) picasso.memoryCache.put(key, result);
      }
    } catch (Exception e) {
      error = e;
    }
    final Bitmap bitmap = result;
    final Picasso.LoadedFrom source = from;
    final Exception failure = error;
    picasso.mainHandler.post(() -> deliver(bitmap, source, failure));
  }

  private void deliver(Bitmap bitmap, Picasso.LoadedFrom from, Exception error) {
    if (!picasso.finish(this)) return;
    ImageView imageView = view != null ? view.get() : null;
    if (error == null) {
      if (imageView != null) {
        // The bitmap is set as is; Picasso itself wraps it in a drawable that fades in unless
        // noFade was asked for.
        imageView.setImageBitmap(bitmap);
        if (callback != null) callback.onSuccess();
      } else if (target != null) {
        target.onBitmapLoaded(bitmap, from);
      }
    } else {
      Drawable errorDrawable = data.errorDrawable();
      if (imageView != null) {
        if (errorDrawable != null) imageView.setImageDrawable(errorDrawable);
        if (callback != null) callback.onError(error);
      } else if (target != null) {
        target.onBitmapFailed(error, errorDrawable);
      }
    }
  }

  /** Returns {bitmap, LoadedFrom}. */
  private Object[] load() throws IOException {
    if (data.uri == null) {
      BitmapFactory.Options opts = boundsFor(() -> null);
      Bitmap b = BitmapFactory.decodeResource(picasso.context.getResources(), data.resourceId, opts);
      // If the resource does not decode as a bitmap, the drawable is drawn instead; Picasso
      // reports such a resource, for example a vector drawable, as an error.
      if (b == null) b = drawableToBitmap(picasso.context.getDrawable(data.resourceId));
      return new Object[] {b, Picasso.LoadedFrom.DISK};
    }
    Uri uri = data.uri;
    String scheme = uri.getScheme();
    if ("http".equals(scheme) || "https".equals(scheme)) {
      Request.Builder rb = new Request.Builder().url(uri.toString());
      int np = data.networkPolicy;
      if ((np & NetworkPolicy.OFFLINE.index) != 0) {
        rb.cacheControl(CacheControl.FORCE_CACHE);
      } else if (np != 0) {
        CacheControl.Builder cc = new CacheControl.Builder();
        if ((np & NetworkPolicy.NO_CACHE.index) != 0) cc.noCache();
        if ((np & NetworkPolicy.NO_STORE.index) != 0) cc.noStore();
        rb.cacheControl(cc.build());
      }
      try (Response response = picasso.client.newCall(rb.build()).execute()) {
        if (!response.isSuccessful() || response.body() == null) {
          throw new IOException("HTTP " + response.code() + " " + response.message());
        }
        Picasso.LoadedFrom from = response.networkResponse() == null ? Picasso.LoadedFrom.DISK : Picasso.LoadedFrom.NETWORK;
        byte[] bytes = response.body().bytes();
        return new Object[] {decodeBytes(bytes), from};
      }
    }
    byte[] bytes;
    try (InputStream in = "file".equals(scheme) || scheme == null
        ? new FileInputStream(uri.getPath())
        : picasso.context.getContentResolver().openInputStream(uri)) {
      if (in == null) throw new IOException("Cannot open " + uri);
      bytes = readAll(in);
    }
    // Files and content URIs are decoded without reading EXIF orientation, whereas Picasso rotates
    // such images to match it.
    return new Object[] {decodeBytes(bytes), Picasso.LoadedFrom.DISK};
  }

  private Bitmap decodeBytes(byte[] bytes) {
    BitmapFactory.Options opts = boundsFor(() -> {
      BitmapFactory.Options o = new BitmapFactory.Options();
      o.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
      return o;
    });
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
  }

  interface Bounds {
    BitmapFactory.Options read();
  }

  /** Picks a power-of-two sample size that keeps the image at least as large as the requested size. */
  private BitmapFactory.Options boundsFor(Bounds bounds) {
    BitmapFactory.Options opts = new BitmapFactory.Options();
    if (width == 0 && height == 0) return opts;
    BitmapFactory.Options b = bounds.read();
    if (b == null || b.outWidth <= 0 || b.outHeight <= 0) return opts;
    int sample = 1;
    while ((width == 0 || b.outWidth / (sample * 2) >= width) && (height == 0 || b.outHeight / (sample * 2) >= height)) {
      sample *= 2;
    }
    opts.inSampleSize = sample;
    return opts;
  }

  private Bitmap resize(Bitmap source) {
    if (width == 0 && height == 0) return source;
    int inW = source.getWidth();
    int inH = source.getHeight();
    int drawX = 0, drawY = 0, drawW = inW, drawH = inH;
    float sx, sy;
    if (data.centerCrop && width != 0 && height != 0) {
      float wr = width / (float) inW;
      float hr = height / (float) inH;
      if (wr > hr) {
        drawH = (int) Math.ceil(inH * (hr / wr));
        drawY = (inH - drawH) / 2;
        sx = sy = wr;
      } else {
        drawW = (int) Math.ceil(inW * (wr / hr));
        drawX = (inW - drawW) / 2;
        sx = sy = hr;
      }
    } else if (data.centerInside) {
      float wr = width != 0 ? width / (float) inW : Float.MAX_VALUE;
      float hr = height != 0 ? height / (float) inH : Float.MAX_VALUE;
      sx = sy = Math.min(wr, hr);
    } else {
      sx = width != 0 ? width / (float) inW : height / (float) inH;
      sy = height != 0 ? height / (float) inH : width / (float) inW;
    }
    if (sx == 1f && sy == 1f && drawW == inW && drawH == inH) return source;
    Matrix m = new Matrix();
    m.preScale(sx, sy);
    return Bitmap.createBitmap(source, drawX, drawY, drawW, drawH, m, true);
  }

  private static Bitmap drawableToBitmap(Drawable d) {
    if (d == null) return null;
    if (d instanceof BitmapDrawable) return ((BitmapDrawable) d).getBitmap();
    int w = Math.max(1, d.getIntrinsicWidth());
    int h = Math.max(1, d.getIntrinsicHeight());
    Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    d.setBounds(0, 0, w, h);
    d.draw(new Canvas(b));
    return b;
  }

  private static byte[] readAll(InputStream in) throws IOException {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    byte[] buf = new byte[16 * 1024];
    int n;
    while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
    return out.toByteArray();
  }
}
