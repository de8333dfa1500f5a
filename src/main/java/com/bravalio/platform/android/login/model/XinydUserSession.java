/*
 * Mutable holder of the four session values. Each starts as "", so the getters return non-null
 * until a setter stores null.
 */
package com.bravalio.platform.android.login.model;

/**
 * The logged-in session's cookies, sent with each platform request.
 */
public class XinydUserSession {
    private String sid = "";
    private String token = "";
    private String uid = "";
    private String uname = "";

    public String getSID() {
        return sid;
    }

    public void setSID(String sid) {
        this.sid = sid;
    }

    public String getToken() {
        return token;
    }

    public void setTOKEN(String token) {
        this.token = token;
    }

    public String getUID() {
        return uid;
    }

    public void setUID(String uid) {
        this.uid = uid;
    }

    public String getUNAME() {
        return uname;
    }

    public void setUNAME(String uname) {
        this.uname = uname;
    }
}
