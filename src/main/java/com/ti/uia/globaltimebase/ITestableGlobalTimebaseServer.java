package com.ti.uia.globaltimebase;

/**
 * The unit test view of the server: its sessions raise events on the caller's thread.
 */
public interface ITestableGlobalTimebaseServer {
    ISession getTestSession(String sessionName);
}
