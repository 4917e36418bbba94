// Stand-in for com.google.android.gms.tasks.Task (Google Play services tasks): a result or failure that arrives
// once; listeners run on the main thread when it is complete.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {}

    synchronized void finish(TResult result, Exception exception) {
        if (complete) throw new IllegalStateException("Task is already complete");
        this.result = result;
        this.exception = exception;
        complete = true;
        for (Runnable r : pending) main.post(r);
        pending.clear();
    }

    private synchronized Task<TResult> whenComplete(Runnable r) {
        if (complete) main.post(r);
        else pending.add(r);
        return this;
    }

    public synchronized boolean isComplete() { return complete; }

    public synchronized boolean isSuccessful() { return complete && exception == null; }

    /**
     * Always false, as nothing here cancels a task; the library's tasks can be cancelled, for
     * example through a CancellationToken.
     */
    public boolean isCanceled() { return false; }

    public synchronized TResult getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        if (exception != null) throw new RuntimeExecutionException(exception);
        return result;
    }

    public synchronized <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception)) throw exceptionType.cast(exception);
        return getResult();
    }

    public synchronized Exception getException() { return exception; }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        return whenComplete(() -> { if (isSuccessful()) listener.onSuccess(result); });
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        return whenComplete(() -> { if (!isSuccessful()) listener.onFailure(exception); });
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        return whenComplete(() -> listener.onComplete(this));
    }
}
