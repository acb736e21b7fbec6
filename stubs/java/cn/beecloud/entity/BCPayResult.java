// Stands in for the BeeCloud payment SDK's cn.beecloud.entity.BCPayResult (no registry serves it).
package cn.beecloud.entity;

import cn.beecloud.async.BCResult;

/** The answer to a payment: "SUCCESS", "FAIL" or "CANCEL". */
public class BCPayResult implements BCResult {

    public static final String RESULT_SUCCESS = "SUCCESS";
    public static final String RESULT_FAIL = "FAIL";

    private final String result;
    private final String errMsg;

    public BCPayResult(String result, String errMsg) {
        this.result = result;
        this.errMsg = errMsg;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        return result + " " + errMsg;
    }
}
