package com.ti.uia.globaltimebase;

import com.ti.uia.globaltimebase.session.ISessionInternal;
import com.ti.uia.globaltimebase.session.Session;

import java.util.ArrayList;
import java.util.TreeMap;

/***
 * The GlobalTimebaseServer class is responsible for creating and managing
 * Sessions.
 * 
 * There is only one GlobalTimebaseServer for each
 * host device. So, the GlobalTimebaseServer has two key roles:
 * 
 * Create a new named Session. maintain a list of Session objects. The unit Test
 * version of the GlobalTimebaseServer has the getTestSession() method, which
 * instantiates a Session object that raises its events on the caller's thread.
 * 
 */
public class GlobalTimebaseServer implements IGlobalTimebaseServer, ITestableGlobalTimebaseServer {
    public static final String PLUGIN_ID = "com.ti.uia.globaltimebase";

    /**
     * Lazily created by getInstance(), which is synchronized on the class, so concurrent first
     * calls still yield a single instance.
     */
    private static GlobalTimebaseServer globalTimebaseServer = null;

    /***
     * Get the singleton GlobalTimebaseServer managed instance
     * 
     * @return the single GlobalTimebaseServer instance for this Host device
     */
    public static synchronized GlobalTimebaseServer getInstance() {
        if (globalTimebaseServer == null) {
            globalTimebaseServer = new GlobalTimebaseServer();
        }
        return globalTimebaseServer;
    }

    /***
     * Private constructor to ensure that the GlobalTimebaseServer instance is
     * only created once
     */
    private GlobalTimebaseServer() {
    };

    private String globalTimebaseServerXmlPath = "";

    public String getGlobalTimebaseServerXmlPath() {
        return globalTimebaseServerXmlPath;
    }

    /**
     * Keys stay in sorted order, so getListOfSessionNames() returns names in sort order; a null
     * name makes this TreeMap throw NullPointerException. Every method that reads or changes it,
     * and the sessions' reference counts, is synchronized on the server.
     */
    private TreeMap<String, ISession> sessionsByName = new TreeMap<String, ISession>();

    /***
     * Create a single Session by name. If a Session does not exist with the
     * sessionName parameter, then a new Session is created with the Session
     * name. Otherwise, the existing session is returned.
     * 
     * @param sessionName
     * @return an ISession instance that is restricted to the public view.
     */
    @Override
    public synchronized ISession createSession(String sessionName) {
        ISession result = null;

        // An existing name returns the stored session and still increments its count, so every
        // createSession call must be matched by one releaseSession call.
        if (sessionsByName.containsKey(sessionName)) {
            result = sessionsByName.get(sessionName);
        } else {
            result = new Session(sessionName);
            sessionsByName.put(sessionName, result);
        }
        ((ISessionInternal) result).incrReferenceCount();
        return result;
    }

    /***
     * Create a Session for unit testing in a Junit Test case. In general, do
     * not use this method. The returned Session raises its events on the
     * caller's thread, and its reference count is not incremented.
     * 
     * @param sessionName
     * @return an ISession interface instance pointing to the new Session.
     */
    @Override
    public synchronized ISession getTestSession(String sessionName) {
        ISession result = null;

        // An existing name returns the stored session unchanged, so it keeps the threading mode it
        // was created with, and its reference count is left alone.
        if (sessionsByName.containsKey(sessionName)) {
            result = sessionsByName.get(sessionName);
        } else {
            result = new Session(sessionName, true);
            sessionsByName.put(sessionName, result);
        }
        return result;
    }

    /***
     * This method is used to release a Session instance after the caller is
     * done with the Session. This causes the caller's Session reference count
     * to be decremented. If the reference count reaches zero, the Session is
     * removed from all named Session tables and the Session is disposed.
     * 
     * @param value
     */
    @Override
    public synchronized void releaseSession(ISession value) {
        // Only a Session passes the cast; a null value casts fine and returns at the check below.
        ISessionInternal session = (Session) value;
        if (session == null || session.isDisposed() == true) {
            return;
        }
        session.decrReferenceCount();
        // The name is removed only when the count reaches exactly zero, so a later createSession
        // with that name builds a new Session.
        if (session.getReferenceCount() == 0) {
            /* remove from the session table */
            sessionsByName.remove(session.getName());

            session.dispose();
        }
    }

    /***
     * Determine whether input sessionName already exists as a session.
     * @param sessionName the name of the session to look for.
     * @return true if the sessionName exists.
     */
    @Override
    public synchronized boolean doesSessionExist(String sessionName) {
        // Stored values are never null, so a non-null lookup means the name is present; disposal
        // is not checked here.
        if (sessionsByName.get(sessionName) != null) {
            return true;
        }
        return false;
    }

    /***
     * Creates an Array List of Session Name strings
     * 
     * @return a new ArrayList<String> that contains the names of all the current
     *         Sessions that have not been disposed.
     */
    @Override
    public synchronized ArrayList<String> getListOfSessionNames() {
        ArrayList<String> result = new ArrayList<String>();
        for (ISession session : sessionsByName.values()) {
            // Disposed sessions are left out even if they are still in the map.
            if (session != null && 
                ((ISessionInternal)session).isDisposed() == false) {
                result.add(session.getName());
            }
        }
        return result;
    }


}
