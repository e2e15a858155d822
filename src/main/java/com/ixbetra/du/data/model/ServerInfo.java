/*
 * Holds a server address as ip and port strings, plus a code.
 */
package com.ixbetra.du.data.model;

/**
 * 服务器地址资料
 */
public class ServerInfo {
    public String ip;
    public String port;
    public int code;
}
