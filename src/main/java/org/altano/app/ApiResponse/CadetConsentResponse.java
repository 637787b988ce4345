/*
 * Immutable holder for one yes/no flag saying whether consent was given.
 */
package org.altano.app.ApiResponse;

public class CadetConsentResponse {
    private boolean hasConsented;

    public CadetConsentResponse(boolean hasConsented) {
        this.hasConsented = hasConsented;
    }

    public boolean getHasConsented() {
        return hasConsented;
    }
}
