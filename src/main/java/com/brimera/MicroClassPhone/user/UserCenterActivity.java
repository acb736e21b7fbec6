/*
 * Shows the signed-in user's profile (nickname, account name, round avatar) and links to logout,
 * about, purchase history, password reset and upgrade check. Changing the avatar runs as a chain
 * of activity results: the gallery pick returns to onActivityResult, which forwards it to
 * CropImageActivity. The crop is then shrunk, rounded, saved as a PNG named after the username and
 * uploaded by AvatarUploadTask. When the upload returns "200", submitAvatar posts the profile and
 * clears the image loader caches for the avatar URL. Nickname edits are checked locally and posted
 * with the same request type. MyApplication.initialized gates editing; when false, taps lead to
 * login.
 */
package com.brimera.MicroClassPhone.user;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.database.UserDao;
import com.brimera.MicroClassPhone.database.UserInfo;
import com.brimera.MicroClassPhone.login.LoginActivity;
import com.brimera.MicroClassPhone.login.RegisterActivity;
import com.brimera.MicroClassPhone.main.ApiPaths;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.brimera.MicroClassPhone.user.request.AvatarRequest;
import com.base.BaseActivity;
import com.base.PreferenceHelper;
import com.net.http.HttpCallback;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.net.http.HttpClient;
import com.net.http.RequestConfig;
import com.tencent.bugly.beta.Beta;
import com.util.BitmapLoader;
import com.util.BitmapUtils;
import com.util.FileUtils;
import com.util.NetworkUtils;
import com.util.StorageUtils;
import com.util.StringUtils;
import com.util.log.Logger;
import com.view.ToastUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 个人中心页
 *
 */
public class UserCenterActivity extends BaseActivity {
    private TextView nickNameText;
    private TextView mobileText;
    private ImageView avatarImage;

    private View exitView;
    private View aboutView;
    private View pswView;
    private View updateView;
    private View buyView;

    private ImageView backButton;
    private TextView titleText;

    /**
     * Text from the nickname dialog, read by submitNickname and again by its success callback to
     * update the label and preferences.
     */
    private String newNickname;
    /**
     * File the camera was told to write to; checked on the REQUEST_CAMERA result and deleted in
     * onDestroy.
     */
    private String cameraImagePath;

    /**
     * Held so onDestroy can cancel an upload that is still running.
     */
    private AvatarUploadTask uploadTask;

    @Override
    protected void initArgs(Bundle bundle) {

    }

    @Override
    protected void initWindow() {
        setContentView(R.layout.user_center_activity_layout);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initPresenter() {
        titleText.setText("家长中心");
        loadUserInfo();
    }

    @Override
    protected void initListener() {
        // Assigns every view field used by initPresenter, loadUserInfo and initData, so this must
        // run before them.
        backButton = (ImageView) findViewById(R.id.head_left);
        titleText = (TextView) findViewById(R.id.head_title);

        nickNameText = (TextView) findViewById(R.id.nickNameText);
        mobileText = (TextView) findViewById(R.id.mobileText);
        avatarImage = (ImageView) findViewById(R.id.avatarImageView);

        exitView = findViewById(R.id.exitView);
        aboutView = findViewById(R.id.aboutView);
        pswView = findViewById(R.id.pswView);
        updateView = findViewById(R.id.updateView);
        buyView = findViewById(R.id.buyView);
    }

    @Override
    protected void initData() {
        backButton.setOnClickListener(this);
        exitView.setOnClickListener(this);
        aboutView.setOnClickListener(this);
        pswView.setOnClickListener(this);
        buyView.setOnClickListener(this);
        updateView.setOnClickListener(this);
        avatarImage.setOnClickListener(this);
        nickNameText.setOnClickListener(this);
        mobileText.setOnClickListener(this);
    }

    private void loadUserInfo() {

        // With no stored user, or one with an empty uid, only the default avatar is set and the
        // text views keep their layout text.
        UserInfo userInfo = UserDao.findLatestUser();
        if(null == userInfo  || userInfo.getUid().equals("")){
            avatarImage.setImageResource(R.drawable.avatar_big);
            return;
        }

        // The label depends on the login flag: a logged-in user sees the saved nickname or a
        // prompt to set one, and anyone else sees a login prompt.
        if ((MyApplication.initialized)) {
            String nickname = PreferenceHelper.getInstance().getString("nickname");
            if (StringUtils.isNotEmpty(nickname)) {
                nickNameText.setText(nickname);
            } else {
                nickNameText.setText("设置昵称");
            }
        } else {
            nickNameText.setText("登录注册");
        }
        String username = PreferenceHelper.getInstance().getString("username");
        if (StringUtils.isNotEmpty(username)) {
            mobileText.setText(username);
        } else {
            mobileText.setText("");
        }
        // 本地是否有头像
        String avatarPath = StorageUtils.getImageDir() + File.separator + username + ".png";

        if (new File(avatarPath).exists()) {
            avatarImage.setImageBitmap(BitmapUtils.decodeFile(avatarPath, 0));
        } else {
            // The remote avatar URL is host + "/face/" + username + ".png". submitNickname and
            // submitAvatar build it the same way, and the cache clearing in submitAvatar relies on
            // the strings matching.
            String imageURL = ApiPaths.getHost("img_avatar_url") + "/face/" + PreferenceHelper.getInstance().getString("username") + ".png";
            if (StringUtils.isNotEmpty(imageURL)) {
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                // RGB_565 uses 2 bytes per pixel instead of 4, and both empty and failed loads
                // fall back to the default avatar.
                builder.bitmapConfig(Bitmap.Config.RGB_565);
                builder.cacheInMemory(true);
                builder.showImageForEmptyUri(R.drawable.avatar_big);// 缺省
                builder.showImageOnFail(R.drawable.avatar_big);// 缺省
                builder.imageScaleType(ImageScaleType.EXACTLY);
                DisplayImageOptions options = builder.build();
                ImageLoader.getInstance().displayImage(imageURL, avatarImage, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imgUrl, View view) {
                    }

                    @Override
                    public void onLoadingComplete(String imgUrl, View view,
                                  android.graphics.Bitmap loadedImage) {
                        // Once loaded, the image is replaced with a rounded copy so the view shows
                        // a circular avatar.
                        avatarImage.setImageBitmap(BitmapUtils.toRoundBitmap(loadedImage));
                    }
                });
            } else {
                avatarImage.setImageResource(R.drawable.avatar_big);
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left:
                onBackPressed();
                break;
            case R.id.exitView:
                ToastUtil.show(activity, R.drawable.tips_success, "注销成功");
                // Logout clears the in-memory login flag and removes this uid's row from the local
                // user table before closing the screen.
                MyApplication.initialized = false;
                // 删除本地数据库该用户
                UserDao.deleteUser(PreferenceHelper.getInstance().getString("uid"));
                onBackPressed();
                break;
            case R.id.buyView:
                openBuyHistory();
                break;
            case R.id.aboutView:
                openAbout();
                break;
            case R.id.pswView:
                // Request 105 has no case in onActivityResult, so its result is ignored here; this
                // screen also closes right after launching the reset screen.
                openResetPassword();
                onBackPressed();
                break;
            case R.id.updateView:
                // 检测当前版本
                Beta.checkUpgrade();
                break;
            case R.id.avatarImageView:
                // Avatar, nickname and mobile taps follow one pattern: when logged in they open an
                // editor, otherwise they start login and close this screen. The mobile label also
                // opens the nickname dialog.
                if (MyApplication.initialized) {
                    showAvatarDialog();
                } else {
                    gotoLogin();
                    onBackPressed();
                }
                break;
            case R.id.nickNameText:
                if (MyApplication.initialized) {
                    showNicknameDialog();
                } else {
                    gotoLogin();
                    onBackPressed();
                }
                break;
            case R.id.mobileText:
                if (MyApplication.initialized) {
                    showNicknameDialog();
                } else {
                    gotoLogin();
                    onBackPressed();
                }
        }
        super.onClick(v);
    }

    private void gotoLogin() {
        Intent intent = new Intent(activity, LoginActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any camera capture file left from this screen before dropping the path.
        if (StringUtils.isNotEmpty(cameraImagePath)) {
            FileUtils.deleteFile(cameraImagePath);
        }

        cameraImagePath = null;
        if (uploadTask != null) {
            // A cancelled AsyncTask does not run onPostExecute, so a pending upload cannot go on
            // to call submitAvatar.
            uploadTask.cancel(true);
        }
        uploadTask = null;
        activity = null;

    }

    private void showAvatarDialog() {
        // Choosing the gallery option starts the pick, whose result comes back under
        // REQUEST_GALLERY.
        new AlertDialog.Builder(activity)
                .setTitle("设置头像")
                .setPositiveButton("相册", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        pickImageFromGallery();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void showNicknameDialog() {
        // The field is final so the button callback can read it; its text is copied into
        // newNickname before submitNickname validates it.
        final EditText input = new EditText(UserCenterActivity.this);
        input.setHint("请输入昵称");
        new AlertDialog.Builder(UserCenterActivity.this)
                .setTitle("设置昵称")
                .setView(input)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        newNickname = input.getText().toString();
                        submitNickname();
                    }
                }).setNegativeButton("取消", null)
                .show();
    }

    // 开启相册选择图片
    private void pickImageFromGallery() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    "image/*");

            // Asks for a result without inline image data; CropImageActivity still handles a
            // "data" Bitmap if one is returned.
            intent.putExtra("return-data", false);
            startActivityForResult(intent,
                    CropImageActivity.REQUEST_GALLERY);
        } catch (ActivityNotFoundException e) {
            // Without an app that handles ACTION_PICK, the tap only logs the exception.
            e.printStackTrace();
        }
    }

    // 开启相机捕获图片
    private void captureImage() {
        // check if device supported camera
        if (getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
        } else {
            return;
        }
        // The camera is told to write to a timestamped file in the image directory, and its path
        // is kept for onActivityResult and onDestroy.
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(StorageUtils.getImageDir(),
                System.currentTimeMillis() + ".jpg");

        Uri fileUri = Uri.fromFile(file);
        if (fileUri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        }

        cameraImagePath = file.getAbsolutePath();

        intent.putExtra("return-data", false);
        startActivityForResult(intent, CropImageActivity.REQUEST_CAMERA);
    }

    //  提交昵称
    private void submitNickname() {
        // Nickname length must be 2 to 5 inclusive: "ab" passes, "a" is too short and "abcdef" too
        // long. length counts UTF-16 units, so each Chinese character counts as one.
        if (StringUtils.isEmpty(newNickname)) {
            ToastUtil.show(activity, R.drawable.tips_warning, "请输入昵称");
            return;
        }
        if (newNickname.length() < 2) {
            ToastUtil.show(activity, R.drawable.tips_warning, "昵称太短！");
            return;
        }
        if (newNickname.length() > 5) {
            ToastUtil.show(activity, R.drawable.tips_warning, "昵称太长！");
            return;
        }

        if (NetworkUtils.isNetworkAvailable(activity)) {
            String username = PreferenceHelper.getInstance().getString("username");
            String imageURL = ApiPaths.getHost("img_avatar_url") + "/face/" + username + ".png";

            // Each request gets its config from a freshly generated random long.
            RequestConfig userInfo = MyApplication.getAppInfo(String.valueOf(new Random()
                    .nextLong()));

            // The request carries the new nickname together with the existing avatar URL, so the
            // avatar is sent unchanged.
            final AvatarRequest request = new AvatarRequest(userInfo, username, newNickname, imageURL);

            HttpClient.post(request.getUrl(),
                    request.getParams(), tag, new HttpCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            ToastUtil.show(activity, R.drawable.tips_error,
                                    "提交失败，请重试");
                        }

                        @Override
                        public void onSuccess(String response) {
                            JSONObject json = request.parseResponse(response);
                            if (json != null) {
                                // The server signals success with the string code "200", which
                                // updates the label and the saved nickname. Other codes show the
                                // server's msg. A null parse result shows nothing.
                                if ("200".equals(json.optString("code"))) {
                                    // 设置成功
                                    nickNameText.setText(newNickname);
                                    // 保存至配置
                                    PreferenceHelper.getInstance().putString("nickname", newNickname);
                                    ToastUtil.show(activity, R.drawable.tips_success,
                                            "设置昵称成功");
                                } else {
                                    String msg = json.optString("msg");
                                    ToastUtil.show(activity, R.drawable.tips_error,
                                            msg);

                                }
                            }
                        }
                    });
        } else {
            ToastUtil.show(activity, R.drawable.tips_error,
                    "请连接网络");
        }

    }

    //  提交头像
    private void submitAvatar() {
        String username = PreferenceHelper.getInstance().getString("username");
        // The nickname is taken from the label, so an avatar submit resends whatever text the
        // label currently shows.
        String nickname = nickNameText.getText().toString().trim();
        String imageURL = ApiPaths.getHost("img_avatar_url") + "/face/" + username + ".png";
        // Without a network this returns silently, with no toast, unlike submitNickname.
        if (NetworkUtils.isNetworkAvailable(activity)) {

            RequestConfig userInfo = MyApplication.getAppInfo(String.valueOf(new Random()
                    .nextLong()));

            final AvatarRequest request = new AvatarRequest(userInfo, username, nickname, imageURL);

            HttpClient.post(request.getUrl(),
                    request.getParams(), tag, new HttpCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            ToastUtil.show(activity, R.drawable.tips_error,
                                    "提交失败，请重试");
                        }

                        @Override
                        public void onSuccess(String response) {
                            JSONObject json = request.parseResponse(response);
                            if (json != null) {
                                if ("200".equals(json.optString("code"))) {
                                    // 清理缓存
                                    String imageURL = ApiPaths.getHost("img_avatar_url") + "/face/" + PreferenceHelper.getInstance().getString("username") + ".png";

                                    // After a successful change, the old remote avatar is removed
                                    // from the disk cache so the next load fetches the new image.
                                    File file = ImageLoader.getInstance().getDiskCache()
                                            .get(imageURL);

                                    if (file.exists()) {
                                        file.delete();
                                    }

                                    MemoryCache memoryCache = ImageLoader.getInstance().getMemoryCache();
                                    // Memory cache keys begin with the image URL, so prefix
                                    // matching finds every cached size. Keys are collected first
                                    // and removed afterwards so the cache is not modified while
                                    // its keys are being iterated.
                                    List<String> deleteKey = new ArrayList<String>();
                                    for (String key : memoryCache.keys()) {
                                        if (key.startsWith(imageURL)) {
                                            deleteKey.add(key);
                                        }
                                    }
                                    for (String key : deleteKey) {
                                        memoryCache.remove(key);
                                    }

                                    ToastUtil.show(activity, R.drawable.tips_success,
                                            "设置头像成功");
                                } else {
                                    String msg = json.optString("msg");
                                    ToastUtil.show(activity, R.drawable.tips_error,
                                            msg);

                                }
                            }
                        }
                    });
        }
    }

    // 购买记录
    private void openBuyHistory() {
        startActivity(new Intent(activity, UserCouseHistoryActivity.class));
    }

    // 重设密码
    private void openResetPassword() {
        Intent intent = new Intent(activity,
                RegisterActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isFromLogin", true);
        bundle.putBoolean("isResetPassword", true);
        intent.putExtras(bundle);
        startActivityForResult(intent,
                105);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CropImageActivity.REQUEST_GALLERY: // 选册
                // A cancelled pick returns null data. A result with neither extras nor a URI has
                // nothing to crop and is ignored.
                if (data == null) {
                    return;
                }
                Uri selectImageUri = data.getData();
                if (data.getExtras() == null && selectImageUri == null) {
                    return;
                }
                Intent intent = new Intent(this, CropImageActivity.class);
                intent.putExtra("type", "gallery");
                // The whole picker result is forwarded so CropImageActivity can choose between the
                // inline bitmap and the URI.
                intent.putExtra("intent", data);
                startActivityForResult(intent, CropImageActivity.REQUEST_CROP);
                break;
            case CropImageActivity.REQUEST_CROP: //  裁剪完成
                // data is null when the crop screen closes without setting a result, either
                // cancelled or after a failed save.
                if (data == null) {
                    return;
                }
                Bundle bundle = data.getExtras();
                String imagePath = bundle.getString("path");
                if (StringUtils.isNotEmpty(imagePath)) {
                    try {
                        BitmapLoader loader = BitmapLoader.getInstance();
                        // The crop is decoded at no more than 100×100, rounded, and saved as a PNG
                        // at quality 100 under the username, where loadUserInfo looks for it.
                        loader.setMaxSize(100,100);
                        Bitmap bitmap =  BitmapUtils.toRoundBitmap(loader.loadFile(imagePath));

                        String username = PreferenceHelper.getInstance().getString("username");
                        String avatarPath = StorageUtils.getImageDir() + File.separator + username + ".png";
                        BitmapUtils.saveBitmap(bitmap, avatarPath, 100);
                        Logger.info(tag, "已生成头像图片" + avatarPath);

                        // The saved file is shown immediately, then uploaded.
                        avatarImage.setImageBitmap(BitmapUtils
                                .decodeFile(avatarPath, 0));
                        //  开始上传图片
                        startAvatarUpload(avatarPath);

                    } catch (Exception e) {
                        // A failure while decoding or saving shows an error toast and skips the
                        // upload.
                        e.printStackTrace();
                        ToastUtil.show(activity, R.drawable.tips_error,
                                "设置头像失败");
                    }
                }
                break;
            case CropImageActivity.REQUEST_CAMERA:  // 照相
                // The camera result is located through the stored path, not through data, because
                // its output was directed to that file.
                if (StringUtils.isEmpty(cameraImagePath) ||
                        !new File(cameraImagePath).exists()) {
                    return;
                }
                Intent cropIntent = new Intent(this, CropImageActivity.class);
                cropIntent.putExtra("path", cameraImagePath);
                cropIntent.putExtra("type", "camera");
                startActivityForResult(cropIntent, CropImageActivity.REQUEST_CROP);
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 获得关于我们
    private void openAbout() {
        startActivity(new Intent(activity, AboutActivity.class));
    }

    // 上传头像
    private void startAvatarUpload(String avatarPath) {
        // Only an existing file is uploaded, and each start replaces the uploadTask reference.
        if (StringUtils.isNotEmpty(avatarPath) && new File(avatarPath).exists()) {

            uploadTask = new AvatarUploadTask(this);
            uploadTask.execute(avatarPath);
        }
    }

    // 头像上传任务
    private static class AvatarUploadTask extends AsyncTask<String, Integer, String> {

        /**
         * Weak reference so a pending upload does not keep a destroyed activity alive; it is
         * checked again when the upload finishes.
         */
        private WeakReference<UserCenterActivity> activityRef;

        private AvatarUploadTask(UserCenterActivity activity) {
            this.activityRef = new WeakReference<UserCenterActivity>(activity);
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... strings) {
            return uploadImage(strings);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            onProgress(values);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // 上传结束
            onUploadDone(s);
        }

        /**
         * Runs on the worker thread: urls[0] is the avatar file path passed to execute, and it is
         * posted to the ReceiveImage endpoint with the username.
         */
        protected String uploadImage(String... urls) {
            String username = PreferenceHelper.getInstance().getString("username");
            return BitmapUtils.uploadImage(
                    ApiPaths.getBaseUrl() + "/file/ReceiveImage",
                    username, urls[0]);
        }

        /**
         * Runs on the main thread and calls submitAvatar only when the result is "200" and the
         * activity is still reachable.
         */
        protected void onUploadDone(String result) {
            if (isCancelled()) {
                return;
            }
            if (activityRef.get() != null) {
                //success
                if (result.equals("200")) {
                    activityRef.get().submitAvatar();
                }
            }
        }


        protected void onProgress(Integer... progress) {
        }
    }

}
