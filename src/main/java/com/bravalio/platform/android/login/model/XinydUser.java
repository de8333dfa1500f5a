/*
 * Holds one session object for the user's whole life; getUserSession always returns that same
 * instance.
 */
package com.bravalio.platform.android.login.model;

/**
 * The logged-in user.
 */
public class XinydUser {
    private final XinydUserSession userSession = new XinydUserSession();

    public XinydUserSession getUserSession() {
        return userSession;
    }
}
