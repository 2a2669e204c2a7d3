/*
 * Stand-in for org.jivesoftware.smackx.ping.PingFailedListener of the Android build of Smack
 * (asmack), which no registry here serves; built on Smack 3.2.1.
 */
package org.jivesoftware.smackx.ping;

public interface PingFailedListener {
	/** Called when a ping to the server got no answer in time. */
	void pingFailed();
}
