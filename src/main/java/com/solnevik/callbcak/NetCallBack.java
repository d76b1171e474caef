/*
 * Splits one result into success with its data or failed with a message.
 */
package com.solnevik.callbcak;

/**
 * The outcome of one API call or Play Games operation.
 */
public interface NetCallBack {

    void success(String data);

    void failed(String message);
}
