/*
 * Stand-in for the feedback SDK's sent reply (the vendor SDK can't be had here): its text and
 * status.
 */
package com.umeng.c.c;

public class c {

    /** The status of a sent reply. */
    public enum a {
        SENT
    }

    private final a status;

    c(a status) {
        this.status = status;
    }

    public a c() {
        return status;
    }
}
