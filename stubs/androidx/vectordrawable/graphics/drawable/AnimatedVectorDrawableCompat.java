// Stand-in for androidx.vectordrawable-animated (AnimatedVectorDrawableCompat): wraps the platform drawable
// of the resource (an AnimatedVectorDrawable when the resource is an animated-vector), draws it, runs its
// animation and reports start and end to the callbacks; a drawable with no animation ends at once.
package androidx.vectordrawable.graphics.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AnimatedVectorDrawableCompat extends Drawable implements Animatable2Compat {
    private final Drawable drawable;
    private final List<AnimationCallback> callbacks = new ArrayList<>();
    private boolean running;

    private AnimatedVectorDrawableCompat(Drawable drawable) {
        this.drawable = drawable;
        drawable.setCallback(new Callback() {
            @Override
            public void invalidateDrawable(Drawable who) {
                invalidateSelf();
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
                scheduleSelf(what, when);
            }

            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {
                unscheduleSelf(what);
            }
        });
        if (drawable instanceof Animatable2) {
            ((Animatable2) drawable).registerAnimationCallback(new Animatable2.AnimationCallback() {
                @Override
                public void onAnimationStart(Drawable d) {
                    for (AnimationCallback c : new ArrayList<>(callbacks)) c.onAnimationStart(AnimatedVectorDrawableCompat.this);
                }

                @Override
                public void onAnimationEnd(Drawable d) {
                    running = false;
                    for (AnimationCallback c : new ArrayList<>(callbacks)) c.onAnimationEnd(AnimatedVectorDrawableCompat.this);
                }
            });
        }
    }

    public static AnimatedVectorDrawableCompat create(Context context, int resId) {
        Drawable drawable = context.getDrawable(resId);
        return drawable != null ? new AnimatedVectorDrawableCompat(drawable) : null;
    }

    @Override
    public void registerAnimationCallback(AnimationCallback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    @Override
    public void start() {
        if (running) return;
        running = true;
        if (drawable instanceof Animatable2) {
            ((Animatable) drawable).start();
            return;
        }
        for (AnimationCallback c : new ArrayList<>(callbacks)) c.onAnimationStart(this);
        // A drawable that is not Animatable2 gets a simulated run. Start callbacks fire now and
        // end callbacks on the next main-thread message, with nothing drawn differently; the
        // library would run the vector's animators.
        new Handler(Looper.getMainLooper()).post(() -> {
            running = false;
            for (AnimationCallback c : new ArrayList<>(callbacks)) c.onAnimationEnd(this);
        });
    }

    @Override
    public void stop() {
        if (drawable instanceof Animatable) ((Animatable) drawable).stop();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void draw(Canvas canvas) {
        drawable.draw(canvas);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        drawable.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    @Override
    @SuppressWarnings("deprecation")
    public int getOpacity() {
        return drawable.getOpacity();
    }
}
