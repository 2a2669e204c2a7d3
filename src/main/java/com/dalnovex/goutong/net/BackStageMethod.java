/*
 * Contract for work split into a background step and a result callback.
 */
package com.dalnovex.goutong.net;

public interface BackStageMethod {

	void callback(Object object);

	Object doinbackground(Object... obj);

}
