/*
 * Receives the outcome of a share made through the WeChat SDK: onCreate hands the launching intent
 * to the SDK, which calls back onReq or onResp on this activity.
 */
package com.brimera.MicroClassPhone.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.brimera.MicroClassPhone.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.util.log.Logger;
import com.view.ToastUtil;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		IWXAPI api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID", false);
	    api.handleIntent(getIntent(), this);
	    super.onCreate(savedInstanceState);
	}

	@Override
	public void onReq(BaseReq req) {}

	/**
	 * Success, user cancel and auth denied each show a toast and close the activity; any other
	 * code is only logged and leaves the activity open.
	 */
	@Override
	public void onResp(BaseResp resp) {
	    Logger.debug("wx", "resp.errCode:" + resp.errCode + ",resp.errStr:" + resp.errStr);
	     switch (resp.errCode) {
	     case BaseResp.ErrCode.ERR_OK:
	    	 ToastUtil.show(this, R.drawable.tips_success, "分享成功");;
	    	 finish();
	         break;
	     case BaseResp.ErrCode.ERR_USER_CANCEL:
	    	 ToastUtil.show(this, R.drawable.tips_warning, "分享取消");
	    	 finish();
	         break;
	     case BaseResp.ErrCode.ERR_AUTH_DENIED:
	    	 ToastUtil.show(this, R.drawable.tips_warning, "分享拒绝");
	    	 finish();
	         break;
	     default:
	         break;
	     }
	 } 
}
