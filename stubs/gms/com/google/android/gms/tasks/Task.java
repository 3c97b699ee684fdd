/*
 * Stand-in for Play services' Task, which no public registry serves: an already finished task
 * with its result (null when there is none).
 */
package com.google.android.gms.tasks;

public class Task<T> {

    private final T result;

    public Task(T result) {
        this.result = result;
    }

    /**
     * Always returns the stored result, unlike the real Task, which throws if it is unfinished or
     * failed.
     */
    public T getResult() {
        return result;
    }
}
