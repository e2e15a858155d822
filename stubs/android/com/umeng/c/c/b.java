/*
 * Stand-in for the feedback SDK's received reply (the vendor SDK can't be had here); none arrives.
 */
package com.umeng.c.c;

public class b {
}
