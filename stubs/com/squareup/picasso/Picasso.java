// Stand-in for com.squareup.picasso.Picasso (2.71828): loads images through okhttp (or from files, content and
// resources) on background threads, decodes them with BitmapFactory, keeps a memory cache and delivers on the main
// thread to ImageViews and Targets; requests can be tagged, paused, resumed and cancelled.
package com.squareup.picasso;

import android.annotation.SuppressLint;
import android.app.ActivityThread;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class Picasso {
  public enum LoadedFrom { MEMORY, DISK, NETWORK }

  @SuppressLint("StaticFieldLeak")
  private static volatile Picasso singleton;

  final Context context;
  final OkHttpClient client;
  final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * There are always three threads here, while Picasso changes its pool size with the network
   * type, from one thread on 2G to four on Wi-Fi.
   */
  final ExecutorService executor = Executors.newFixedThreadPool(3, r -> {
    Thread t = new Thread(r, "Picasso-loader");
    t.setDaemon(true);
    return t;
  });
  final LruCache<String, Bitmap> memoryCache;
  /** The request each ImageView / Target is waiting for; a newer request for the same one replaces it. */
  final Map<Object, Action> targetActions = new WeakHashMap<>();
  final Set<Object> pausedTags = new HashSet<>();
  final List<Action> pausedActions = new ArrayList<>();

  Picasso(Context context) {
    this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    // The disk cache is fixed at 50 MiB here, while Picasso sizes it at about 2% of free disk
    // space, kept between 5 and 50 MB.
    this.client = new OkHttpClient.Builder()
        .cache(new Cache(new File(this.context.getCacheDir(), "picasso-cache"), 50L * 1024 * 1024))
        .build();
    // This takes a seventh of the heap limit from Runtime.maxMemory(), while Picasso takes a
    // seventh of the ActivityManager memory class, or of the large memory class for largeHeap
    // apps.
    int maxKb = (int) Math.min(Runtime.getRuntime().maxMemory() / 1024 / 7, Integer.MAX_VALUE);
    this.memoryCache = new LruCache<String, Bitmap>(maxKb) {
      @Override
      protected int sizeOf(String key, Bitmap value) {
        return Math.max(1, value.getByteCount() / 1024);
      }
    };
  }

  public static Picasso get() {
    if (singleton == null) {
      synchronized (Picasso.class) {
        if (singleton == null) {
          // The context comes from ActivityThread.currentApplication(), a hidden platform call,
          // while Picasso 2.71828 gets it from its own ContentProvider, which is set up when the
          // app starts.
          singleton = new Picasso(ActivityThread.currentApplication());
        }
      }
    }
    return singleton;
  }

  public static Picasso with(Context context) {
    if (singleton == null) {
      synchronized (Picasso.class) {
        if (singleton == null) {
          singleton = new Picasso(context);
        }
      }
    }
    return singleton;
  }

  public RequestCreator load(String path) {
    if (path == null) {
      return new RequestCreator(this, null, 0);
    }
    if (path.trim().isEmpty()) {
      throw new IllegalArgumentException("Path must not be empty.");
    }
    return load(path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(path));
  }

  public RequestCreator load(Uri uri) {
    return new RequestCreator(this, uri, 0);
  }

  public RequestCreator load(File file) {
    return file == null ? new RequestCreator(this, null, 0) : load(Uri.fromFile(file));
  }

  public RequestCreator load(int resourceId) {
    if (resourceId == 0) {
      throw new IllegalArgumentException("Resource ID must not be zero.");
    }
    return new RequestCreator(this, null, resourceId);
  }

  /** Drops every cached size/transformation of this image from the memory cache. */
  public void invalidate(String path) {
    if (path != null) {
      invalidate(path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(path));
    }
  }

  public void invalidate(Uri uri) {
    if (uri == null) return;
    String prefix = uri.toString() + "\n";
    for (String key : new ArrayList<>(memoryCache.snapshot().keySet())) {
      if (key.startsWith(prefix)) memoryCache.remove(key);
    }
  }

  public void invalidate(File file) {
    if (file != null) invalidate(Uri.fromFile(file));
  }

  public void cancelRequest(ImageView view) {
    cancelTarget(view);
  }

  public void cancelRequest(Target target) {
    cancelTarget(target);
  }

  /** Requests with this tag that have not started wait until {@link #resumeTag}. */
  public void pauseTag(Object tag) {
    synchronized (pausedTags) {
      pausedTags.add(tag);
    }
  }

  public void resumeTag(Object tag) {
    List<Action> resumed = new ArrayList<>();
    synchronized (pausedTags) {
      if (!pausedTags.remove(tag)) return;
      for (Iterator<Action> it = pausedActions.iterator(); it.hasNext(); ) {
        Action a = it.next();
        if (tag.equals(a.tag)) {
          it.remove();
          resumed.add(a);
        }
      }
    }
    for (Action a : resumed) {
      if (!a.cancelled) a.future = executor.submit(a);
    }
  }

  public void cancelTag(Object tag) {
    synchronized (targetActions) {
      for (Iterator<Map.Entry<Object, Action>> it = targetActions.entrySet().iterator(); it.hasNext(); ) {
        Action a = it.next().getValue();
        if (tag.equals(a.tag)) {
          a.cancel();
          it.remove();
        }
      }
    }
    synchronized (pausedTags) {
      for (Iterator<Action> it = pausedActions.iterator(); it.hasNext(); ) {
        Action a = it.next();
        if (tag.equals(a.tag)) {
          a.cancel();
          it.remove();
        }
      }
    }
  }

  void cancelTarget(Object target) {
    synchronized (targetActions) {
      Action a = targetActions.remove(target);
      if (a != null) a.cancel();
    }
  }

  void enqueue(Action action) {
    synchronized (targetActions) {
      Action old = targetActions.put(action.target(), action);
      if (old != null && old != action) old.cancel();
    }
    synchronized (pausedTags) {
      if (action.tag != null && pausedTags.contains(action.tag)) {
        pausedActions.add(action);
        return;
      }
    }
    action.future = executor.submit(action);
  }

  /** Called on the main thread when an action has a result; true if it is still the target's current request. */
  boolean finish(Action action) {
    synchronized (targetActions) {
      if (action.cancelled) return false;
      Object target = action.target();
      if (target != null && targetActions.get(target) == action) targetActions.remove(target);
      return target != null;
    }
  }
}
