/*
 * Generic envelope holding a numeric code, a message and a typed data payload.
 */
package com.ixbetra.du.data.model;

public class Response <T> {
    public int code;
    public String msg;
    public T data;
}
