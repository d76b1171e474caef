/*
 * Has one method per outcome, both taking the same two strings, so a caller handles them alike.
 */
package com.solnevik.callbcak;

/**
 * The outcome of a login: the reply JSON and the login type as text.
 */
public interface LoginCallBack {

    void success(String json, String type);

    void failed(String json, String type);
}
