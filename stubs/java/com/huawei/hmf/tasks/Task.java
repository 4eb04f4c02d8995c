// Stand-in for the HMS tasks SDK, which no registry serves: a task that is already finished when made.
package com.huawei.hmf.tasks;

/**
 * The outcome of a call: either a result or an exception. Stand-in tasks finish when they are
 * made, so listeners run at once on the calling thread.
 */
public class Task<T> {
    private final T result;
    private final Exception exception;

    private Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** A task that succeeded with the given result. */
    public static <T> Task<T> forResult(T result) {
        return new Task<T>(result, null);
    }

    /** A task that failed with the given exception. */
    public static <T> Task<T> forException(Exception exception) {
        return new Task<T>(null, exception);
    }

    /** Runs the listener now if the task succeeded. */
    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        if (exception == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    /** Runs the listener now if the task failed. */
    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) {
            listener.onFailure(exception);
        }
        return this;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    /** The result, or null if the task failed. */
    public T getResult() {
        return result;
    }

    /** The failure, or null if the task succeeded. */
    public Exception getException() {
        return exception;
    }
}
