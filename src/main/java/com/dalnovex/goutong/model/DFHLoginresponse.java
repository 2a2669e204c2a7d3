/*
 * Carries three String values from a login response, user_id, black_user and accessTicket, in
 * package-private fields with plain accessors; black_user is kept as text and not parsed.
 */
package com.dalnovex.goutong.model;

public class DFHLoginresponse {

    String user_id;
    String black_user;
    String accessTicket;

    public String getAccessTicket() {
        return accessTicket;
    }

    public String getBlack_user() {
        return black_user;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setAccessTicket(String accessTicket) {
        this.accessTicket = accessTicket;
    }

    public void setBlack_user(String black_user) {
        this.black_user = black_user;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }
}
