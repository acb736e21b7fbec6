/*
 * Shows a web page screen with a "promotion" header button whose click opens a dialog. Confirming
 * the dialog shares a web page card to the WeChat timeline. Setup runs through the WebViewActivity
 * hooks, and each override here calls super first.
 */
package com.brimera.MicroClassPhone.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.brimera.MicroClassPhone.main.ui.WebViewActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

/**
 * Fuction: 微店界面
 */
public class WeiDianActivity extends WebViewActivity {


    @Override
    protected void initData() {
        super.initData();
        // super.initData runs first so the base class's listeners are in place, then the right
        // button is wired to this activity.
        rightButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first. Only the header's right button adds the share
        // dialog.
        super.onClick(v);
        if(v.getId() == R.id.head_right){
            showShareDialog();
        }
    }

    private void shareToWeChat(){
        // The share does nothing when the WeChat API object is missing or WeChat is not installed,
        // and no message is shown.
        if(MyApplication.getWxApi() == null){
            return;
        }
        if (MyApplication.getWxApi().isWXAppInstalled()) {
            WXWebpageObject webpageObject = new WXWebpageObject();
            WXMediaMessage msg = new WXMediaMessage(webpageObject);
            msg.title = "星辰微店--专为孩子和父母精挑细选!";
            msg.description = "星辰微店--专为孩子和父母精挑细选!";
            // The thumbnail is decoded from a bundled drawable and attached to the message.
            Bitmap thumb = BitmapFactory.decodeResource(getResources(),R.drawable.icon_share_logo);
            msg.setThumbImage(thumb);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The transaction is the current time in milliseconds as text, which gives each send
            // request its own id.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            // WXSceneTimeline posts to the WeChat timeline (Moments) rather than to a single chat.
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            // 调用api接口，发送数据到微信
            MyApplication.getWxApi().sendReq(req);
        }
    }

    private void showShareDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("分享并截图发送至客服微信12345678900即可半价优惠");
        builder.setTitle("推广有礼");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                shareToWeChat();
            }
        });
        // With a null listener, the cancel button just dismisses the dialog.
        builder.setNegativeButton("取消",null);
        builder.create().show();
    }

    @Override
    protected void initView() {
        super.initView();
    }

    @Override
    protected void initListener() {
        super.initListener();
    }

    @Override
    protected void initPresenter() {
        super.initPresenter();
        titleView.setText("星辰微店");
        // The button is hidden here but keeps its promotion image for whenever it is made visible.
        rightButton.setVisibility(View.GONE);
        rightButton.setImageResource(R.drawable.title_btn_promotion);
    }
}
