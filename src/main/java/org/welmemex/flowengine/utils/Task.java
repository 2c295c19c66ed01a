/*
 * Callback with no arguments or result, used for the interstitial ad's close and failure handlers.
 */
package org.welmemex.flowengine.utils;

public interface Task {
    public void run();
}
