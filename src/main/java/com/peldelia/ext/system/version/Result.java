/*
 * Mutable outcome of a version match: a pass flag and a message that stays null unless set.
 * Setting one does not change the other.
 */
package com.peldelia.ext.system.version;

/**
 * Result of a version match. A new result passes.
 */
public class Result {
    private boolean pass = true;

    private String message;

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
