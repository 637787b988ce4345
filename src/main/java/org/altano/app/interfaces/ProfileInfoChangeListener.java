/*
 * Callback receiving edited profile values, each passed as a single String.
 */
package org.altano.app.interfaces;

public interface ProfileInfoChangeListener {
    void onNewName(String name);
    void onNewUsername(String name);
    void onNewZipCode(String zipCode);
}
