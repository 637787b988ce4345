/*
 * Single-method callback through which a caller passes a title string.
 */
package org.altano.app.interfaces;

public interface TitleDelegate {
    void setTitle(String title);
}
