/*
 * Callback that switches a tab's message indicator between its two states.
 */
package org.altano.app.interfaces;

public interface OZTabManager {
    void showNewMessagesIconOnTab();
    void showNoMessagesIconOnTab();
}
