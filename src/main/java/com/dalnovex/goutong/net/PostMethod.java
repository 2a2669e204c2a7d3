/*
 * Callback interface that receives a single head object after a post.
 */
package com.dalnovex.goutong.net;

public interface PostMethod {
	void PostMethod(Object head);
}
