/*
 * Carries one API answer to an OkNetCallBack: a success flag plus the reply's JSON object, which
 * stays null until it is set.
 */
package com.solnevik.api.config;

import com.alibaba.fastjson.JSONObject;

/**
 * One answer of the API: whether it succeeded (code 200), and its JSON.
 */
public class OkBean {
    private boolean succeed;
    private JSONObject data;

    public boolean isSucceed() {
        return succeed;
    }

    public void setSucceed(boolean succeed) {
        this.succeed = succeed;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }
}
