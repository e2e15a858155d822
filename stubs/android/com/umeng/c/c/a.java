/*
 * Stand-in for the feedback SDK's conversation (the vendor SDK can't be had here): a(String) adds
 * a text, a(c) keeps each added text in the app's preferences ("feedback", key "sent") and then
 * reports it SENT.
 */
package com.umeng.c.c;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class a {

    private final SharedPreferences prefs;
    private final List<String> pending = new ArrayList<String>();

    public a(Context context) {
        prefs = context.getSharedPreferences("feedback", Context.MODE_PRIVATE);
    }

    /** Adds the user's text to the conversation. */
    public void a(String text) {
        pending.add(text);
    }

    /** Sends the added texts and reports them to the listener. */
    public void a(c listener) {
        List<com.umeng.c.c.c> sent = new ArrayList<com.umeng.c.c.c>();
        for (String text : pending) {
            String old = prefs.getString("sent", "");
            prefs.edit().putString("sent", old.isEmpty() ? text : old + "\n" + text).commit();
            sent.add(new com.umeng.c.c.c(com.umeng.c.c.c.a.SENT));
        }
        pending.clear();
        if (listener != null) {
            listener.a(sent);
            listener.b(new ArrayList<b>());
        }
    }

    /** Told of the sent texts and of the replies received. */
    public interface c {

        void a(List<com.umeng.c.c.c> replies);

        void b(List<b> replies);
    }
}
