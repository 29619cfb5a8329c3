/*
 * Accumulates the outcome of one management operation: a name, flags for OK, processed and restart
 * needed, and error text built from exception cause chains.
 */
package com.allavan.system;

import java.io.Serializable;

/**
 * Result of a management operation, returned over JMX. A new status is OK and processed.
 * Errors are kept as text, not as the Throwable, so a client needs no exception classes.
 */
public class BaseOprStatus implements Serializable {
    private static final long serialVersionUID = -6102478353623093391L;

    private String name;

    private boolean ok = true;

    private boolean processed = true;

    private boolean needRestartApp;

    // 第一条错误信息
    private String message;

    // 全部错误信息, 含异常原因链
    private String allMessages = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isOK() {
        return ok;
    }

    public void setOK(boolean ok) {
        this.ok = ok;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public boolean isNeedRestartApp() {
        return needRestartApp;
    }

    public void setNeedRestartApp(boolean needRestartApp) {
        this.needRestartApp = needRestartApp;
    }

    /**
     * @return the first error message, or null when there is none
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return every error message with the causes, "" when there is none
     */
    public String getAllMessages() {
        return allMessages;
    }

    /**
     * Marks the operation failed and records the message of e and of each of its causes.
     */
    public void setException(Throwable e) {
        setOK(false);
        // Each call appends to what earlier calls left, while message keeps the very first one.
        // Recording failures "a" then "b" gives allMessages "a b" but message "a".
        StringBuffer buf = new StringBuffer(allMessages);
        Throwable t = e;
        // Capped at 20 levels so that a cyclic cause chain cannot loop forever; a throwable that
        // is its own cause also ends the loop.
        for (int depth = 0; t != null && depth < 20; depth++) {
            // A null message falls back to the class name. new RuntimeException("outer", new
            // IOException()) gives "outer Caused by: java.io.IOException".
            String msg = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
            if (depth == 0 && message == null) {
                message = msg;
            }
            if (buf.length() > 0) {
                buf.append(depth == 0 ? " " : " Caused by: ");
            }
            buf.append(msg);
            t = t.getCause() == t ? null : t.getCause();
        }
        allMessages = buf.toString();
    }
}
