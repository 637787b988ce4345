/*
 * Lets message and call records expose one long timestamp.
 */
package org.altano.app.models;

public interface HasVisibleDate {
	long getVisibleDate();
}
