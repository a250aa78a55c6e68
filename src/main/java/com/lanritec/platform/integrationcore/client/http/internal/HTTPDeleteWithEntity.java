/*
 * Models an HTTP DELETE request that can carry a body: it inherits entity support from the Apache
 * entity-enclosing request base and only overrides the method name it reports.
 */
package com.lanritec.platform.integrationcore.client.http.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HTTPDeleteWithEntity extends HttpEntityEnclosingRequestBase {
	/**
	 * Square Peg class version.
	 */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	public final static String METHOD_NAME = "DELETE";

    public HTTPDeleteWithEntity() {
        super();
    }

    public HTTPDeleteWithEntity(final URI uri) {
        super();
        setURI(uri);
    }

    public HTTPDeleteWithEntity(final String uri) {
        super();
        // URI.create throws IllegalArgumentException for a malformed string.
        setURI(URI.create(uri));
    }

    @Override
    public String getMethod() {
        return METHOD_NAME;
    }
}
