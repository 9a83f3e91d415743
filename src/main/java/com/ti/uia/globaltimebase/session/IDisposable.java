package com.ti.uia.globaltimebase.session;

/**
 * An object that holds resources until it is disposed.
 */
public interface IDisposable {
    boolean isDisposed();

    void dispose();
}
