package com.dalnovex.goutong.serveragent;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * A DELETE request that carries a body.
 */
public class HttpDeleteWithEntity extends HttpEntityEnclosingRequestBase {
	/**
	 * Subclassing the entity-enclosing base lets this DELETE carry a body.
	 */
	public static final String METHOD_NAME = "DELETE";

	public HttpDeleteWithEntity(String uri) {
		super();
		// URI.create throws IllegalArgumentException on a malformed uri.
		setURI(URI.create(uri));
	}

	@Override
	public String getMethod() {
		return METHOD_NAME;
	}
}
