package org.altano.app.enums;

/**
 * Passed between screens as toInt(); readers map it back with values()[i].
 */
public enum ResourceType {
    RESOURCE, ACTIVITY;

    public int toInt() {
        return ordinal();
    }
}
