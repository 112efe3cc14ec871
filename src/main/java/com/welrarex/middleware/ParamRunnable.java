/*
 * Lets a Runnable subclass read, through param, a value fixed when it was constructed.
 */
package com.welrarex.middleware;

/**
 * A Runnable carrying one parameter.
 */
public abstract class ParamRunnable<T> implements Runnable {
    protected final T param;

    public ParamRunnable(T param) {
        this.param = param;
    }
}
