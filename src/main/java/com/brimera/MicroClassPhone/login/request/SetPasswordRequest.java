package com.brimera.MicroClassPhone.login.request;

import com.brimera.MicroClassPhone.main.ApiPaths;
import com.net.http.RequestConfig;

/**
 * 重置密码: the same fields as registering, sent to the reset address.
 */
public class SetPasswordRequest extends RegisterRequest {

    public SetPasswordRequest(RequestConfig config, String mobile, String verifyCode, String password) {
        super(config, mobile, verifyCode, password);
    }

    @Override
    public String getUrl() {
        return ApiPaths.getBaseUrl() + "/user/ResetPassword";
    }
}
