/*
 * Stand-in for org.jivesoftware.smack.AndroidConnectionConfiguration of the Android build of Smack
 * (asmack), which no registry here serves; built on Smack 3.2.1. Only the constructor the app
 * calls: the host, port and XMPP service name are taken as given, with no DNS SRV look-up.
 */
package org.jivesoftware.smack;

public class AndroidConnectionConfiguration extends ConnectionConfiguration {

	public AndroidConnectionConfiguration(String host, int port, String serviceName) {
		super(host, port, serviceName);
	}
}
