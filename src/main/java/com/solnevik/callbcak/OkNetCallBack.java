/*
 * Receives every HTTP answer through one method; the bean's succeed flag tells the outcome.
 */
package com.solnevik.callbcak;

import com.solnevik.api.config.OkBean;

/**
 * Receives one HTTP answer of the API, success or not.
 */
public interface OkNetCallBack {

    void OnResult(OkBean bean);
}
