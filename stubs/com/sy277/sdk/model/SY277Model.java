// Stand-in for the 277 channel SDK, which no registry serves: only the members the plug-in calls.
package com.sy277.sdk.model;

/**
 * Stand-in: the channel's current session.
 */
public class SY277Model {

    private static final SY277Model INSTANCE = new SY277Model();

    private String mUsername;
    private String mToken;

    public static SY277Model getInstance() {
        return INSTANCE;
    }

    public synchronized String getUsername() {
        return mUsername;
    }

    public synchronized String getToken() {
        return mToken;
    }

    public synchronized boolean isLogin() {
        return mUsername != null;
    }

    /** Stand-in only: the channel SDK keeps the signed-in session here. */
    public synchronized void setSession(String username, String token) {
        mUsername = username;
        mToken = token;
    }
}
