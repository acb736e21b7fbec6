/*
 * Shows one purchasable course. It fetches the goods and linked book details by goodsID and fills
 * in the cover, price, description page and bought or not-bought state. From there the user can
 * claim the course, pay through BCPay by WeChat or Alipay, share it, ask for help or start a
 * trial. goodsInfo and bookInfo are filled only by the detail request, so click handlers that need
 * them return early or report an error until it succeeds. Trial downloads run through
 * DownloadController, and progress arrives as "com.downloadUpdate" broadcasts in DownloadReceiver.
 * The receiver updates bookInfo's download state and posts messages to MessageHandler, which
 * updates tryText and finally opens the local book. The receiver is registered only between
 * onResume and onPause, and onPause also drops queued handler messages, so download feedback is
 * lost while the screen is in the background.
 */
package com.brimera.MicroClassPhone.goods;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beecloud.BCPay;
import cn.beecloud.BeeCloud;
import cn.beecloud.async.BCCallback;
import cn.beecloud.async.BCResult;
import cn.beecloud.entity.BCPayResult;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.book.download.BookDownloadService;
import com.brimera.MicroClassPhone.book.download.DownloadController;
import com.brimera.MicroClassPhone.book.english.EnglishActivity;
import com.brimera.MicroClassPhone.book.yuwen.YuWenActivity;
import com.brimera.MicroClassPhone.goods.request.AddOrderRequest;
import com.brimera.MicroClassPhone.goods.request.GoodsDetailRequest;
import com.brimera.MicroClassPhone.login.LoginActivity;
import com.brimera.MicroClassPhone.login.RegisterActivity;
import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.brimera.MicroClassPhone.resource.ResourceInfo;
import com.brimera.MicroClassPhone.tool.home.HomeEductionActivity;
import com.brimera.MicroClassPhone.vod.VODChapterActivity;
import com.base.BaseActivity;
import com.base.PreferenceHelper;
import com.net.http.HttpCallback;
import com.net.http.HttpClient;
import com.net.http.RequestConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.util.ActivityUtil;
import com.util.FileUtils;
import com.util.NetworkUtils;
import com.util.ScreenUtil;
import com.util.StorageUtils;
import com.util.StringUtils;
import com.util.log.Logger;
import com.view.ToastUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 描述:     商品详情activity
 */
public class GoodsDetailActivity extends BaseActivity {

    private TextView titleText, priceText, nameText;
    private ImageView leftButton, rightButton, coverImage, aliPayButton, wxButton;
    private WebView webView;
    private Button openButton;
    private DisplayImageOptions imageOptions;
    private String goodsId;
    /**
     * Book built from the response's bookDetail and used for trials; it is passed as the "book"
     * extra to the reading, chapter and home-education screens, and stays null until the detail
     * request returns one.
     */
    private Book bookInfo;
    /**
     * Goods from goodsDetail, held in a ResourceInfo through its existing setters: the description
     * page URL goes in percent, the cover URL in url, the name in editionId, the sale price string
     * in title and the isbuy flag in localPath.
     */
    private ResourceInfo goodsInfo;
    private View buyView;
    private TextView buyStatusText, helpText, tryText;

    /**
     * 帮助对话框
     */
    private Dialog feedbackDialog;

    /**
     * Request code for the registration screen; onActivityResult reacts only to this code together
     * with RESULT_OK.
     */
    private static final int DEFAULT_REQUEST_CODE = 0x12c;

    /**
     * Permissions that callService passes to requestPermissionsIfNeeded before dialing.
     */
    private String[] permissions = {Manifest.permission.CALL_PHONE};

    private DownloadController downloader;

    /**
     * Message codes switched on by MessageHandler; MSG_DOWNLOAD_FINISHED is also reused as the
     * result code that showPurchaseSuccess hands back to the caller.
     */
    public static final int MSG_DOWNLOAD_PROGRESS = 0x64;
    public static final int MSG_DOWNLOAD_FINISHED = 0xc8;
    public static final int MSG_FAILED = 0x12c;
    public static final int MSG_PAUSED = 0x190;
    public static final int MSG_SHOW_DONE_DELAYED = 0x1f4;

    private DownloadReceiver downloadReceiver;
    private IntentFilter downloadFilter;

    private final Handler handler = new MessageHandler(this);

    /**
     * 是否已经购买
     */
    private Boolean purchased;
    /**
     * 结束标识位
     */
    private Boolean finishedFlag;

    /**
     * Holds the activity only weakly, so messages still queued (such as the 2000 ms and 500 ms
     * delays after a download) do not keep a destroyed screen alive; once the reference is
     * cleared, every message is dropped.
     */
    private static class MessageHandler extends Handler {

        private final WeakReference<GoodsDetailActivity> activityRef;

        public MessageHandler(GoodsDetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            System.out.println(msg);
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case MSG_DOWNLOAD_PROGRESS:
                    activityRef.get().showDownloadProgress();
                    break;
                case MSG_DOWNLOAD_FINISHED:
                    activityRef.get().showDownloadDone();
                    break;
                case MSG_FAILED:
                    activityRef.get().showDownloadFailed();
                    break;
                case MSG_PAUSED:
                    activityRef.get().showPaused();
                    break;
                // Sent by showDownloadDone 500 ms after it sets "下载完成", so the book opens only
                // after that text has been visible.
                case MSG_SHOW_DONE_DELAYED:
                    activityRef.get().openLocalBook();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 加载商品详情
     */
    @Override
    protected void initPresenter() {
        titleText.setText("购买课程");
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setImageResource(R.drawable.title_btn_promotion);
        webView.getSettings().setSupportZoom(true);

        // Without a network no request is made and no message is shown.
        if (NetworkUtils.isNetworkAvailable(activity)) {
            final String uid = PreferenceHelper.getInstance().getString("uid");
            // Each request gets a config built from a fresh random long turned into a string.
            RequestConfig config = MyApplication.getAppInfo(String.valueOf(new Random().nextLong()));
            final GoodsDetailRequest request = new GoodsDetailRequest(config, goodsId, uid);
            HttpClient.execute(request.fetch(), tag, new HttpCallback() {
                @Override
                public void onFailure(Call call, Exception e) {
                    if (!call.isCanceled()) {
                        ToastUtil.show(activity, R.drawable.tips_error, "出问题了，重试一下");
                    }
                }
                @Override
                public void onSuccess(String response) {
                    final JSONObject obj = request.parseDetail(response);
                    // A null from parseDetail is handled the same way as a transport failure.
                    if (obj == null) {
                        ToastUtil.show(activity, R.drawable.tips_error, "出问题了，重试一下");
                        return;
                    }
                    JSONObject goodsObj = obj.optJSONObject("goodsDetail");
                    final String isbuy = obj.optString("isbuy");
                    if (goodsObj != null) {
                        goodsInfo = new ResourceInfo();
                        goodsInfo.setBookId(goodsObj.optString("gid"));
                        goodsInfo.setPercent(goodsObj.optString("gdesc"));
                        goodsInfo.setUrl(goodsObj.optString("gcover_url"));
                        goodsInfo.setEditionId(goodsObj.optString("gname"));
                        goodsInfo.setTitle(goodsObj.optString("gsale_price"));
                        // isbuy is kept in localPath; only the exact string "1" marks the course
                        // as bought, both here and in the cover click handler.
                        goodsInfo.setLocalPath(isbuy);
                        // The description is a URL loaded into the WebView; an empty one leaves
                        // the WebView untouched.
                        if (StringUtils.isNotEmpty(goodsInfo.getPercent())) {
                            webView.loadUrl(goodsInfo.getPercent());
                        }
                        nameText.setText(goodsInfo.getEditionId());
                        ImageLoader.getInstance().displayImage(goodsInfo.getUrl(), coverImage, imageOptions, null);

                        buyStatusText.setVisibility(View.VISIBLE);
                        priceText.setText("定价" + goodsInfo.getTitle() + "元");
                        // Both pay buttons are shown whether or not the course is bought, while
                        // the claim button is hidden.
                        wxButton.setVisibility(View.VISIBLE);
                        aliPayButton.setVisibility(View.VISIBLE);
                        openButton.setVisibility(View.GONE);
                        if (goodsInfo.getLocalPath().equals("1")) {
                            buyStatusText.setText("已购买");
                            tryText.setVisibility(View.INVISIBLE);
                            ToastUtil.show(GoodsDetailActivity.this.activity,
                                    R.drawable.tips_smile, "您已购买该课程");
                        } else {
                            buyStatusText.setText("未购买");
                            tryText.setVisibility(View.VISIBLE);
                        }
                        buyView.setVisibility(View.VISIBLE);

                        // bookDetail is read only when goodsDetail exists; without it bookInfo
                        // stays null and tryBook reports that no trial is possible.
                        JSONObject bookObj = obj.optJSONObject("bookDetail");
                        if (bookObj != null) {
                            bookInfo = new Book();
                            bookInfo.setBookId(bookObj.optString("bid"));
                            bookInfo.setBookName(bookObj.optString("bname"));
                            String edition = bookObj.optString("bedition_id");
                            // Numeric ids are parsed only when present, so a missing edition,
                            // subject or grade keeps Book's default.
                            if (StringUtils.isNotEmpty(edition)) {
                                bookInfo.setEditionId(Integer.parseInt(edition));
                            }
                            String subject = bookObj.optString("bsubject_id");
                            if (StringUtils.isNotEmpty(subject)) {
                                bookInfo.setSubjectId(Integer.parseInt(subject));
                            }
                            String grade = bookObj.optString("bgrade_id");
                            if (StringUtils.isNotEmpty(grade)) {
                                bookInfo.setGradeId(Integer.parseInt(grade));
                            }

                            // Only the trial download URL is stored; tryBook and extractZipBook
                            // derive the file type and local path from it.
                            String tryUrl = bookObj.optString("bdownload_url_try");
                            bookInfo.setDownloadUrl(tryUrl);
                            bookInfo.setType(Integer.parseInt(bookObj.optString("type")));
                            // Position -1 pairs with DownloadReceiver, which ignores every
                            // broadcast whose position extra is 0 or more; only broadcasts without
                            // a position (defaulting to -1) update this book.
                            bookInfo.setPosition(-1);
                        }
                    } else {
                        ToastUtil.show(activity, R.drawable.tips_error, "出问题了，重试一下");
                    }
                }
            });
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 0 is the one used by requestPermissionsIfNeeded; once CALL_PHONE is granted
        // the call is retried, because callService only dials when the permission is already held.
        if (requestCode == 0) {
            allGranted(grantResults);
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callService();
            }
        }
    }

    /**
     * 点击事件的方法初始化
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.head_left:
                onBackPressed();
                break;
            case R.id.head_right:
                //点击分享到微信群或朋友圈
                showShareDialog();
                break;
            case R.id.openButton:
                claimGoods();
                break;
            case R.id.wxButton:
                payWeChat();
                break;
            case R.id.aliPayButton:
                payAli();
                break;
            case R.id.helpText:
                //点击弹出帮助，可以拨打电话或在线客服
                showHelpDialog();
                break;
            case R.id.coverImage:
                if (goodsInfo == null) {
                    return;
                }
                // purchased covers a payment that succeeded during this visit, which the isbuy
                // value loaded earlier does not reflect; it is a Boolean set to false in initView.
                if (goodsInfo.getLocalPath().equals("1") ||
                        purchased) {
                    // 已经有了
                    ToastUtil.show(activity,
                            R.drawable.tips_smile, "请返回到我的课堂打开");
                } else {
                    // 还没有
                    if (MyApplication.initialized) {
                        tryBook();
                    } else {
                        goToRegister();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hands bookInfo over as a serialized "book" extra; used for type 2 trials.
     */
    private void startVodChapter() {
        Intent vodChapterIntent = new Intent(activity, VODChapterActivity.class);
        Bundle vodBundle = new Bundle();
        vodBundle.putSerializable("book", bookInfo);
        vodChapterIntent.putExtras(vodBundle);
        startActivity(vodChapterIntent);
    }

    /**
     * Same handoff as startVodChapter, used for type 5 trials when a network is available.
     */
    private void startHomeEducation() {
        Intent homeEducationIntent = new Intent(activity, HomeEductionActivity.class);
        Bundle homeEducationBundle = new Bundle();
        homeEducationBundle.putSerializable("book", bookInfo);
        homeEducationIntent.putExtras(homeEducationBundle);
        startActivity(homeEducationIntent);
    }

    /**
     * 试用，选择体验
     */
    private void tryBook() {
        if (bookInfo == null) {
            ToastUtil.show(activity, R.drawable.tips_error, "很遗憾，无法试用");
            return;
        }

        // The zip type is marked before the type checks, so the chapter and home-education screens
        // also receive the file type.
        if (bookInfo.getDownloadUrl().endsWith(".zip")) {
            bookInfo.setFileType(".zip");
        }

        bookInfo.setTrial("y");
        if (bookInfo.getType() == 2) {
            startVodChapter();
            return;
        } else if (bookInfo.getType() == 5 && NetworkUtils.isNetworkAvailable(activity)) {
            startHomeEducation();
            return;
        }

        // Must run before isPageDownloaded, because it sets the file type and file path that check
        // reads.
        extractZipBook();

        // Only type 1 books can open straight from local pages; other types always go through the
        // download-state handling below.
        if (bookInfo.getType() == 1 && isPageDownloaded()) {
            openLocalBook();
        } else {
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                ToastUtil.show(activity, R.drawable.tips_warning, "请连接网络");
                return;
            }
            if (StringUtils.isEmpty(bookInfo.getDownloadUrl())) {
                ToastUtil.show(activity, R.drawable.tips_error, "很遗憾，无法试用");
                return;
            }
            // 根据下载状态暂停、继续或开始下载
            if (bookInfo.getDownloadState() == 2 ||
                    bookInfo.getDownloadState() == 3) {
                startDownload();
            } else if (bookInfo.getDownloadState() == 4) {
                resumeDownload();
            } else if (bookInfo.getDownloadState() != 1) {
                downloader.resume(bookInfo);
            }
        }
    }


    /**
     * 打开已下载的书
     */
    public void openLocalBook() {
        // Only zip books open, and only for subject 3 (EnglishActivity) or subject 8
        // (YuWenActivity); any other file type or subject does nothing. The static
        // BookDownloadService flag is set before either screen starts.
        String fileName = bookInfo.getFileType();
        if (fileName.equals(".zip")) {
            BookDownloadService.isMessageHandled = true;
            if (bookInfo.getSubjectId() == 3) {
                openEnglish();
            } else if (bookInfo.getSubjectId() == 8) {
                openYuWen();
            }
        }
    }

    /**
     * 打开语文
     */
    public void openYuWen() {
        if (bookInfo != null) {
            Intent yuWenIntent = new Intent(activity, YuWenActivity.class);
            Bundle yuWenBundle = new Bundle();
            yuWenBundle.putSerializable("book", bookInfo);
            yuWenIntent.putExtras(yuWenBundle);
            startActivity(yuWenIntent);
        }
    }

    /**
     * 打开英语
     */
    public void openEnglish() {
        if (bookInfo != null) {
            Intent englishIntent = new Intent(activity, EnglishActivity.class);
            Bundle englishBundle = new Bundle();
            englishBundle.putSerializable("book", bookInfo);
            englishIntent.putExtras(englishBundle);
            startActivity(englishIntent);
        }
    }

    /**
     * Sets state 4, pauses through DownloadController and shows "已暂停"; the next tap on the cover
     * then reaches resumeDownload.
     */
    private void startDownload() {
        if (bookInfo != null) {
            bookInfo.setDownloadState(4);
            downloader.pause(bookInfo);
            handler.sendEmptyMessage(MSG_PAUSED);
        }
    }

    /**
     * Sets state 2, restarts the download and at once shows progress with the last stored percent;
     * later percentages come from DownloadReceiver.
     */
    private void resumeDownload() {
        if (bookInfo != null) {
            bookInfo.setDownloadState(2);
            downloader.restart(bookInfo);
            handler.sendEmptyMessage(MSG_DOWNLOAD_PROGRESS);
        }
    }

    /**
     * 注册Receiver
     */
    private void registerDownloadReceiver() {
        // Receiver and filter are created once and reused until unregisterDownloadReceiver clears
        // the receiver.
        if (downloadReceiver == null) {
            downloadReceiver = new DownloadReceiver();
            downloadFilter = new IntentFilter();
            downloadFilter.addAction("com.downloadUpdate");
        }
        try {
            registerReceiver(downloadReceiver, downloadFilter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * 注销Rceiver
     */
    private void unregisterDownloadReceiver() {
        if (downloadReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered; here that exception is printed and ignored.
                unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // Clearing the field makes the next registerDownloadReceiver build a new receiver and
        // filter.
        downloadReceiver = null;
    }

    /**
     * 描述：开通课程
     */
    private void claimGoods() {
        // Checks run in order: unregistered users go to registration, a missing or non-positive
        // uid goes to login, and only then is an order sent.
        if (!MyApplication.initialized) {
            goToRegister();
            return;
        }
        String uid = PreferenceHelper.getInstance().getString("uid");
        if (StringUtils.isEmpty(uid) || Integer.parseInt(uid) <= 0) {
            // 未登录
            goToLogin();
            return;
        }
        // 已登录
        if (NetworkUtils.isNetworkAvailable(activity) && StringUtils.isNotEmpty(goodsId)) {
            // The button is disabled while the request runs so a second tap cannot send a second
            // order; it is enabled again on failure or on a non-200 code.
            openButton.setEnabled(false);
            RequestConfig config = MyApplication.getAppInfo(String.valueOf(new Random().nextLong()));
            final AddOrderRequest request = new AddOrderRequest(config, uid, goodsId);
            HttpClient.execute(request.submit(), tag, new HttpCallback() {
                @Override
                public void onFailure(Call call, Exception e) {
                    if (!call.isCanceled()) {
                        openButton.setEnabled(true);
                        ToastUtil.show(activity, R.drawable.tips_error,
                                "课程未开通，请重试");
                    }
                }

                @Override
                public void onSuccess(String response) {
                    JSONObject jsonObject = request.parseResponse(response);
                    if (jsonObject != null) {
                        String code = jsonObject.optString("code");
                        // Only the code "200" counts as success: the button then stays disabled
                        // and the success dialog opens; otherwise the server's msg is shown as it
                        // is.
                        if ("200".equals(code)) {
                            openButton.setEnabled(false);
                            showPurchaseSuccess();
                        } else {
                            openButton.setEnabled(true);
                            String msg = jsonObject.optString("msg");
                            ToastUtil.show(activity, R.drawable.tips_error, msg);
                        }
                    }
                }
            });
        }
    }

    /**
     * 描述：点击弹出对话框
     */
    private void showShareDialog() {
        // No dialog is built for a destroyed activity.
        if (ActivityUtil.isDestroyed(this)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("1.点击下面按钮，分享到微信群或朋友圈；\n2.将分享后的界面截图发送至微信号13900001111，联系客服领取红包。");
        builder.setTitle("分享有礼");
        // The positive button shares to the timeline scene and the negative one to a chat session
        // scene.
        builder.setPositiveButton("朋友圈", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                shareToWeChat(SendMessageToWX.Req.WXSceneTimeline);
            }
        });
        builder.setNegativeButton("微信群", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                shareToWeChat(SendMessageToWX.Req.WXSceneSession);
            }
        });
        builder.create().show();
    }

    /**
     * 描述：点击弹出对话框
     */
    private void showHelpDialog() {
        // Tablets skip the dialog and open the feedback screen directly.
        if (ScreenUtil.isTablet(activity)) {
            FeedbackAPI.openFeedbackActivity();
        } else {
            if (ActivityUtil.isDestroyed(this)) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("遇到问题，您可以选择");
            builder.setTitle("温馨提示");
            builder.setPositiveButton("电话咨询", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // 拨打电话
                    callService();
                }
            });
            builder.setNegativeButton("在线客服", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    FeedbackAPI.openFeedbackActivity();
                }
            });
            // Kept in feedbackDialog so that onPause can dismiss it.
            feedbackDialog = builder.create();
            feedbackDialog.show();
        }
    }

    /**
     * 申请必要的权限,
     */
    protected void requestPermissionsIfNeeded(String... permissions) {
        if (null == permissions) {
            return;
        }
        // Only permissions reported as denied by the inherited getDeniedPermissions are requested,
        // with request code 0; when none are denied, no prompt appears.
        List<String> deniedPermissions = getDeniedPermissions(permissions);
        if (null != deniedPermissions && deniedPermissions.size() > 0) {
            ActivityCompat.requestPermissions(this, deniedPermissions.toArray(new String[deniedPermissions.size()]),
                    0);
        }
    }

    /**
     * 描述：拨打电话
     */
    private void callService() {
        // The permission request is asynchronous, so the check below still sees the old state on
        // first use; the call is placed either now, if already granted, or later from
        // onRequestPermissionsResult.
        requestPermissionsIfNeeded(permissions);
        String packageName = ScreenUtil.getPackageName(activity);
        int permissionCheck = getPackageManager().checkPermission(Manifest.permission.CALL_PHONE, packageName);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:010-55501234")));
        }
    }

    /**
     * 描述：去注册
     */
    private void goToRegister() {
        Intent regIntent = new Intent(activity, RegisterActivity.class);
        // Started for a result so that onActivityResult can confirm a successful registration.
        startActivityForResult(regIntent, DEFAULT_REQUEST_CODE);
    }

    /**
     * 描述：去登录
     */
    private void goToLogin() {
        Intent loginIntent = new Intent(activity, LoginActivity.class);
        startActivity(loginIntent);
    }

    /**
     * 描述：微信支付
     */
    private void payWeChat() {
        // Checks run in order: goods loaded, network present, user registered; the first two fail
        // silently.
        if (goodsInfo == null) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            return;
        }
        if (!MyApplication.initialized) {
            goToRegister();
            return;
        }

        if (!BCPay.isWXAppInstalledAndSupported()) {
            // 检查是否成功安装微信App和微信是否支持微信支付
            ToastUtil.show(activity, R.drawable.tips_warning, "请安装或升级微信客户端");
        }
        if (!BCPay.isWXPaySupported()) {
            ToastUtil.show(activity, R.drawable.tips_warning, "您的微信客户端不支持支付功能");
            return;
        }

        // Both pay buttons stay disabled until payCallback reports FAIL or CANCEL; SUCCESS leaves
        // them disabled.
        wxButton.setEnabled(false);
        aliPayButton.setEnabled(false);
        // uid and goodsID travel with the bill as optional fields.
        Map<String, String> optional = new HashMap<String, String>();
        optional.put("uid", PreferenceHelper.getInstance().getString("uid"));
        optional.put("goodsID", goodsInfo.getBookId());

        BCPay bcPay = BCPay.getInstance(this);
        // The price string becomes an integer amount in hundredths, rounded: "19.9" as a float
        // times 100 is about 1989.9999, which rounds to 1990.
        int price = Math.round(Float.valueOf(goodsInfo.getTitle()) * 100);
        // A random UUID with its dashes removed gives a 32-character bill number for each attempt.
        String billNo = UUID.randomUUID().toString().replace("-", "");
        // The bill title is the first 10 characters of the goods name, or the whole name if it is
        // shorter: a 4-character name stays at 4.
        String title = goodsInfo.getEditionId().substring(0, Math.min(10, goodsInfo.getEditionId().length()));
        // Returns once onDestroy has run.
        if (finishedFlag) {
            return;
        }
        bcPay.reqWXPaymentAsync(title, price, billNo, optional, payCallback);
        Logger.info(tag, "订单金额" + price);
    }

    /**
     * Shared by both payment methods. finishedFlag is checked once when the result arrives and
     * again on the UI thread, because onDestroy may run between the two; after either check fails,
     * no view is touched.
     */
    private BCCallback payCallback = new BCCallback() {
        @Override
        public void done(BCResult bcResult) {
            if (finishedFlag) {
                return;
            }
            final BCPayResult bcPayResult = (BCPayResult) bcResult;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (finishedFlag) {
                        return;
                    }
                    String result = bcPayResult.getResult();
                    switch (result) {
                        // On SUCCESS the label changes, the success dialog opens, and purchased
                        // makes the cover click show the already-bought message; any result other
                        // than the three listed changes nothing.
                        case "SUCCESS":
                            buyStatusText.setText("已购买");
                            tryText.setVisibility(View.INVISIBLE);
                            showPurchaseSuccess();
                            purchased = true;
                            break;
                        case "FAIL":
                            wxButton.setEnabled(true);
                            aliPayButton.setEnabled(true);
                            ToastUtil.show(activity, R.drawable.tips_warning, "请检查日期时间是否准确");
                            purchased = false;
                            break;
                        case "CANCEL":
                            wxButton.setEnabled(true);
                            aliPayButton.setEnabled(true);
                            ToastUtil.show(activity, R.drawable.tips_warning, "您取消了支付！");
                            purchased = false;
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    };

    /**
     * 显示购买成功
     */
    private void showPurchaseSuccess() {
        if (ActivityUtil.isDestroyed(this)) {
            return;
        }
        // The needAutoGetUserBook preference is set to true before the dialog, whether or not the
        // dialog can then be shown.
        PreferenceHelper.getInstance().putBoolean("needAutoGetUserBook", true);
        AlertDialog.Builder successDialog = new AlertDialog.Builder(this);
        successDialog.setMessage("您已成功购买该课程！");
        successDialog.setTitle("温馨提示");
        successDialog.setNegativeButton("返回我的课堂", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The result intent names GoodsStoreActivity as its component and is returned with
                // MSG_DOWNLOAD_FINISHED as the result code; onBackPressed then leaves this screen.
                Intent intent = new Intent(GoodsDetailActivity.this, GoodsStoreActivity.class);
                setResult(MSG_DOWNLOAD_FINISHED, intent);
                GoodsDetailActivity.this.onBackPressed();
            }
        });
        // The dialog is not shown on a finishing activity, and any exception from show is printed
        // instead of propagating.
        if (!this.isFinishing()) {
            try {
                successDialog.create().show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 支付宝支付
     */
    private void payAli() {
        // Same checks and bill construction as payWeChat, without the WeChat capability checks;
        // the result also arrives in payCallback.
        if (goodsInfo == null) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            return;
        }
        if (!MyApplication.initialized) {
            goToRegister();
            return;
        }

        wxButton.setEnabled(false);
        aliPayButton.setEnabled(false);
        Map<String, String> optional = new HashMap<String, String>();
        optional.put("uid", PreferenceHelper.getInstance().getString("uid"));
        optional.put("goodsID", goodsInfo.getBookId());

        BCPay bcPay = BCPay.getInstance(this);
        int price = Math.round(Float.valueOf((goodsInfo.getTitle())) * 100);
        String billNo = UUID.randomUUID().toString().replace("-", "");
        String title = goodsInfo.getEditionId().substring(0, Math.min(10, goodsInfo.getEditionId().length()));
        if (finishedFlag) {
            return;
        }
        bcPay.reqAliPaymentAsync(title, price, billNo, optional, payCallback);
        Logger.info(tag, "订单金额" + price);
    }


    /**
     * 分享网页到微信
     */
    private void shareToWeChat(final int scene) {
        // Sharing needs the application's WeChat API object; when it is null nothing is sent.
        if (MyApplication.getWxApi() == null) {
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "http://www.learning.example";
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "小学同步课堂，小学微课堂，分享领红包，www.learning.example";
        msg.description = "星河学堂出品，www.learning.example";
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon_share_logo);
        msg.setThumbImage(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the transaction id of the request.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // scene selects timeline or chat session, as passed by showShareDialog.
        req.scene = scene;
        MyApplication.getWxApi().sendReq(req);
    }

    /**
     * 设置书的本地存放路径
     */
    private void extractZipBook() {
        // Only computes the local paths and creates the folder; no archive is opened here.
        if (bookInfo == null) {
            return;
        }
        // Matches ".zip" anywhere in the lower-cased URL, while tryBook's own check needs an exact
        // ".zip" ending.
        if (StringUtils.isNotEmpty(bookInfo.getDownloadUrl()) && bookInfo.getDownloadUrl().toLowerCase().contains(".zip")) {
            bookInfo.setFileType(".zip");
            // For a URL ending in /files/abc.zip and book id 12, zipName is abc.zip and the path
            // becomes the image directory plus /.12/abc.zip; the leading dot makes the folder
            // hidden on Unix-like file systems.
            String zipName = bookInfo.getDownloadUrl().substring(bookInfo.getDownloadUrl().lastIndexOf("/") + 1);

            String targetDir =
                    StorageUtils.getImageDir() + File.separator
                            + "." + bookInfo.getBookId();
            String targetFilePath =targetDir + File.separator + zipName;
            bookInfo.setFilePath(targetFilePath);
            FileUtils.makeDirs(targetDir);
        }
    }

    /**
     * 模板页面是否存在
     */
    private boolean isPageDownloaded() {
        // True only for a zip book whose archive file is absent while a "page" folder exists
        // beside it; if the archive is still present the result is false and tryBook takes the
        // download path.
        if (bookInfo == null) {
            return false;
        }
        String fileName = bookInfo.getFileType();
        if (fileName.equals(".zip")) {
            File file = new File(bookInfo.getFilePath());
            if (!file.exists()) {
                File folder = file.getParentFile();
                String pagePath = folder.getAbsolutePath() + File.separator + "page";
                File pageFolder = new File(pagePath);
                if (pageFolder.exists()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 设置布局
     */
    @Override
    protected void initWindow() {
        setContentView(R.layout.goods_activity_details);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // goodsID is saved so that initArgs can restore it when the activity is recreated.
        outState.putString("goodsID", goodsId);
    }

    @Override
    protected void initArgs(Bundle savedInstanceState) {
        // Saved state takes priority over the launch intent; with neither, goodsId stays null and
        // claimGoods will not submit an order.
        if (savedInstanceState != null) {
            goodsId = savedInstanceState.getString("goodsID");
        } else {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                goodsId = bundle.getString("goodsID");
            }
        }
    }

    @Override
    protected void initView() {
        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888; images are cached in memory
        // and scaled exactly to the target size.
        imageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory()
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        downloader = new DownloadController(activity);
        // With the sandbox off, payments go through the live mode.
        BeeCloud.setSandbox(false);
        BeeCloud.setAppIdAndSecret("YOUR_BEECLOUD_APP_ID", "YOUR_BEECLOUD_APP_SECRET");
        //微信支付相关接口
        BCPay.initWechatPay(activity.getApplicationContext(), "YOUR_WECHAT_APP_ID");
        // Both Booleans are null until this point; the cover click and payment paths unbox them,
        // so they must be set before any click is handled.
        purchased = false;
        finishedFlag = false;
    }

    @Override
    protected void initData() {
        // Relies on the views assigned in initListener; those fields must be set before this runs.
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        openButton.setOnClickListener(this);
        wxButton.setOnClickListener(this);
        aliPayButton.setOnClickListener(this);
        helpText.setOnClickListener(this);
        coverImage.setOnClickListener(this);
        // Links followed inside the description page load in this WebView rather than being handed
        // to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 在本页面加载。
                view.loadUrl(url);
                return true;
            }
        });
    }

    /**
     * 界面元素的初始化
     */
    @Override
    protected void initListener() {
        // Views are looked up here; initData and initPresenter use these fields.
        titleText = (TextView) findViewById(R.id.head_title);
        leftButton = (ImageView) findViewById(R.id.head_left);
        rightButton = (ImageView) findViewById(R.id.head_right);
        openButton = (Button) findViewById(R.id.openButton);
        webView = (WebView) findViewById(R.id.webView);
        coverImage = (ImageView) findViewById(R.id.coverImage);
        priceText = (TextView) findViewById(R.id.priceText);
        nameText = (TextView) findViewById(R.id.nameText);
        aliPayButton = (ImageView) findViewById(R.id.aliPayButton);
        wxButton = (ImageView) findViewById(R.id.wxButton);
        helpText = (TextView) findViewById(R.id.helpText);
        buyStatusText = (TextView) findViewById(R.id.buyStatusText);
        buyView = findViewById(R.id.buyView);
        tryText = (TextView) findViewById(R.id.tryText);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Raised first so that late payment callbacks and the payment methods stop before touching
        // views.
        finishedFlag = true;
        // Releases BCPay's state and its WeChat attachment for this screen.
        BCPay.clear();
        BCPay.detachWechat();
        imageOptions = null;
        goodsInfo = null;
        bookInfo = null;
        goodsId = null;
        activity = null;
        downloader = null;
        downloadReceiver = null;
        // Drops any queued download messages so none run against the cleared fields.
        handler.removeCallbacksAndMessages(null);
        unregisterDownloadReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Download broadcasts are received only while the screen is in the foreground; onPause
        // unregisters the receiver again.
        registerDownloadReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The help dialog is dismissed and dropped on every pause.
        if (feedbackDialog != null) {
            feedbackDialog.dismiss();
        }
        feedbackDialog = null;
        unregisterDownloadReceiver();
        // Pending delayed messages, such as the scheduled open after a finished download, are
        // discarded, so returning to the screen does not open the book.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the registration screen started by goToRegister shows this
        // toast.
        if (requestCode == DEFAULT_REQUEST_CODE && resultCode == RESULT_OK) {
            ToastUtil.show(activity, R.drawable.tips_success, "注册成功，可以购买了！");
        }
    }

    /**
     * The cmd extra drives the state: 1 means finished, 2 means progress with a percent, 6 means
     * failed; any other value is ignored.
     */
    public class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("cmd", 0);
            int percent = intent.getIntExtra("percent", 0);
            int pos = intent.getIntExtra("position", -1);
            if (pos >= 0) {
                return;
            }
            if (bookInfo == null) {
                return;
            }
            switch (type) {
                case 1:
                    Logger.info(tag, "下载完成");
                    bookInfo.setDownloadState(1);
                    // The 2000 ms delay plus showDownloadDone's 500 ms means the book opens about
                    // 2.5 s after the finish broadcast, unless onPause clears the queue first.
                    handler.sendEmptyMessageDelayed(MSG_DOWNLOAD_FINISHED, 2000);//延迟两秒
                    break;
                case 6:
                    Logger.error(tag, "下载失败");
                    // A failure pauses the download and sets state 4, so the next tap on the cover
                    // goes to resumeDownload.
                    downloader.pause(bookInfo);
                    bookInfo.setDownloadState(4);
                    handler.sendEmptyMessage(MSG_FAILED);
                    break;
                case 2:
                    // The percent is stored on bookInfo before the message is sent, because
                    // showDownloadProgress reads it from there.
                    bookInfo.setProgress(percent);
                    bookInfo.setDownloadState(2);
                    handler.sendEmptyMessage(MSG_DOWNLOAD_PROGRESS);
                    break;
                default:
                    break;
            }
        }
    }

    public void showDownloadDone() {
        tryText.setText("下载完成");
        // Schedules openLocalBook through MSG_SHOW_DONE_DELAYED after 500 ms.
        handler.sendEmptyMessageDelayed(MSG_SHOW_DONE_DELAYED, 500);
    }

    public void showDownloadProgress() {
        // Shows the percent last stored by DownloadReceiver: a stored 45 displays "下载中 45 %".
        tryText.setText("下载中 " + bookInfo.getProgress() + " %");
    }

    public void showPaused() {
        tryText.setText("已暂停");
    }

    public void showDownloadFailed() {
        tryText.setText("下载失败");
    }

}
