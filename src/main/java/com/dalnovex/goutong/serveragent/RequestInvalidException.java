/*
 * Checked exception that only passes a detail message to its superclass.
 */
package com.dalnovex.goutong.serveragent;

public class RequestInvalidException extends Exception {

    public RequestInvalidException(String details) {
        super(details);
    }
}
