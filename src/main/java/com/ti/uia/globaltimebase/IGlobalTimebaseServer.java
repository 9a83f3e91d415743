package com.ti.uia.globaltimebase;

import java.util.ArrayList;

/**
 * Creates, releases and lists the named sessions of the host.
 */
public interface IGlobalTimebaseServer {
    ISession createSession(String sessionName);

    void releaseSession(ISession value);

    boolean doesSessionExist(String sessionName);

    ArrayList<String> getListOfSessionNames();
}
