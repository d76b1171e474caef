package com.google.android.gms.games;

/**
 * Stand-in for Play Games Services v2 (not served; a sign-in service is not rebuilt): a loaded
 * value, which may be null.
 */
public class AnnotatedData<T> {
    private final T data;

    public AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }
}
