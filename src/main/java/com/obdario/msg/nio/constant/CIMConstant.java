/*
 * Plain string constants in two nested groups, request keys and return codes, compared as exact
 * text.
 */
package com.obdario.msg.nio.constant;

/**
 * Keys and codes that the push client and server agree on.
 */
public interface CIMConstant {

    interface RequestKey {
        String CLIENT_AUTH = "client_auth";
        String CLIENT_HEARTBEAT = "client_heartbeat";
    }

    interface ReturnCode {
        String CODE_200 = "200";
    }
}
