/*
 * Holds a session identifier, username and token fixed at construction and read back through
 * getters.
 */
package com.valrorio.appviewer.user;

import java.io.Serializable;

public class MeridianUserSession implements Serializable {

    private String sessionId;
    private String username;
    private String token;
    private boolean isAdmin;

    public MeridianUserSession(String sessionId, String username, String token) {
        this.sessionId = sessionId;
        this.username = username;
        this.token = token;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUsername() {
        return username;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        // Only the session identifier and admin flag appear in this text; username and token are
        // left out.
        return "MeridianUserSession{" +
                    "sessionId='" + sessionId + '\'' +
                    ", isAdmin=" + isAdmin +
                '}';
    }
}
