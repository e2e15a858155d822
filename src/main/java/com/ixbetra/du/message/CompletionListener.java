/*
 * A callback with a single no-argument method, onComplete, for signalling that work has finished.
 */
package com.ixbetra.du.message;

public interface CompletionListener {

    void onComplete();

}
