// Stands in for the WeChat SDK's com.tencent.mm.sdk.modelpay.PayReq (no registry serves the old SDK).
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * A WeChat Pay order to pay.
 */
public class PayReq extends BaseReq {

    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;

    @Override
    public boolean checkArgs() {
        return appId != null && partnerId != null && prepayId != null && sign != null;
    }
}
