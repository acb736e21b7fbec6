package com.brimera.MicroClassPhone.database;

/**
 * The signed-in user as UserDao stores it and the login screens fill it.
 */
public class UserInfo {

    private String uid;
    /** The mobile number the user signs in with (USER column mobile). */
    private String username;
    private String password;
    /** Session id from the server. */
    private String sid;
    private String nickname;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
