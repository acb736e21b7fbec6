/*
 * Adds a share action to the inherited web view screen. A header button opens a dialog with two
 * WeChat share targets, and the chosen one sends a web page message through the application's
 * WeChat SDK API. initView puts the promotion image on the button, but initPresenter hides it, so
 * the dialog can only be reached while the button is made visible again.
 */
package com.brimera.MicroClassPhone.tool.html5;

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

public class H5Activity extends WebViewActivity{
	
    @Override
	protected void initListener() {
		super.initListener();
		rightButton.setOnClickListener(this);
	}
    
    @Override
	protected void initData() {
		super.initData();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The parent's click handling runs first. Only the header right button opens the share
		// dialog.
		if(v.getId() == R.id.head_right){
			showShareDialog();
		}
	}
	
	private void showShareDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("分享并截图发送至客服微信13800000000即可半价优惠");
		builder.setTitle("推广有礼");
		// The positive button, labelled Moments, passes scene 1. The negative one, labelled group
		// chat, passes scene 0. These are the SDK's timeline and session scene values.
		builder.setPositiveButton("朋友圈", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				shareToWeChat(1);
			}
		});
		builder.setNegativeButton("微信群", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				shareToWeChat(0);
			}
		});
		builder.create().show();
	}
	
	@Override
	protected void initView() {
		super.initView();
		rightButton.setImageResource(R.drawable.title_btn_promotion);
	}
	
	@Override
	protected void initPresenter() {
		super.initPresenter();
		rightButton.setVisibility(View.GONE);
	}
	
	private void shareToWeChat(int scene) {
		// If no WeChat API has been registered, the share is skipped silently.
		if (MyApplication.getWxApi() != null) {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = "http://www.edu-site.example";
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = "示例教育官网：www.edu-site.example";
			msg.description = "示例教育官网：www.edu-site.example";

			Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon_share_logo);
			msg.setThumbImage(thumb);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current time in milliseconds is the request's transaction id, so requests made
			// in different milliseconds carry different ids.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = scene;
			MyApplication.getWxApi().sendReq(req);
		}
	}
    
}
