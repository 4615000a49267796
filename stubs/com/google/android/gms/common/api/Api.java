/*
 * Stand-in for Google Play services' Api (not served): names one API a GoogleApiClient connects to.
 */
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    /** Options an API takes. */
    public interface ApiOptions {
        /** For APIs that take no options. */
        interface NoOptions extends ApiOptions {
        }
    }

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
