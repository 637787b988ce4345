package org.altano.app.utils;

/**
 * Marker interface implemented by several screens; it declares nothing.
 */
public interface Constants {
}
