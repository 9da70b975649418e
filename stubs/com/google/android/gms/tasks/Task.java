/*
 * Stand-in for Google Play services' asynchronous result, which this host lacks: the stand-in
 * sign-in completes it, and its listeners run on the main thread.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {

    private boolean complete;
    private T result;
    private Exception failure;
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();

    public synchronized void complete(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
        complete = true;
        notifyListeners();
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    /**
     * Before complete is called this returns null, whereas the Play services Task throws
     * IllegalStateException for a task that is not yet complete.
     */
    public synchronized T getResult() {
        if (failure != null)
            throw new RuntimeException(failure);
        return result;
    }

    public synchronized <X extends Throwable> T getResult(Class<X> failureType) throws X {
        if (failureType.isInstance(failure))
            throw failureType.cast(failure);
        return getResult();
    }

    public synchronized Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listeners.add(listener);
        if (complete)
            notifyListeners();
        return this;
    }

    private void notifyListeners() {
        for (final OnCompleteListener<T> listener : listeners) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(Task.this);
                }
            });
        }
        listeners.clear();
    }
}
