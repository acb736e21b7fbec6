// Stand-in for the WeChat app behind the old WeChat SDK (com.tencent.mm.sdk): no registry serves it
// and there is no WeChat app on this host.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays WeChat for the app: keeps every request it accepts in {@link #sent}, and answers a share
 * the way WeChat does, by starting the app's own {@code <package>.wxapi.WXEntryActivity} with the
 * result, which that screen reads through {@link #handleIntent}. A request WeChat would refuse
 * (app not registered, arguments missing) is not sent. A pay request gets no answer: nothing is
 * ever paid.
 */
public class WXApiStandIn implements IWXAPI {

    /** Every request accepted, in order. */
    public static final List<BaseReq> sent = new ArrayList<BaseReq>();

    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    private static final String EXTRA_TRANSACTION = "_wxapi_baseresp_transaction";

    private final Context context;
    private final String appId;
    private boolean registered;

    WXApiStandIn(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    @Override
    public boolean registerApp(String id) {
        registered = id != null && id.equals(appId);
        return registered;
    }

    @Override
    public boolean isWXAppInstalled() {
        return true;
    }

    /** The level that supports pay. */
    @Override
    public int getWXAppSupportAPI() {
        return 0x22000001;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (!registered || req == null || !req.checkArgs()) {
            return false;
        }
        sent.add(req);
        if (req instanceof SendMessageToWX.Req) {
            Intent intent = new Intent();
            intent.setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
            intent.putExtra(EXTRA_TRANSACTION, req.transaction);
            context.startActivity(intent);
        }
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
            return false;
        }
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
        resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
        handler.onResp(resp);
        return true;
    }
}
