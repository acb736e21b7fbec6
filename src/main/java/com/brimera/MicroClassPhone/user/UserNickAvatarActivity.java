/*
 * Lets the user change their nickname and avatar. A nickname is trimmed, must be 2 to 5 characters
 * long, and is posted with an icon URL built from the username. A server "200" code stores it in
 * preferences, returns RESULT_OK and closes the screen. Tapping the avatar offers a gallery pick.
 * The picked image goes through CropImageActivity, and the cropped result is scaled to at most
 * 100×100 and saved as <username>.png in the image directory. That file is shown and uploaded on a
 * background AsyncTask, and loadAvatar prefers the same file on later visits. imagePath ties a
 * camera capture to its result and to the cleanup in onDestroy.
 */
package com.brimera.MicroClassPhone.user;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.main.ApiPaths;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.brimera.MicroClassPhone.user.request.AvatarRequest;
import com.base.BaseActivity;
import com.base.PreferenceHelper;
import com.net.http.HttpCallback;
import com.net.http.HttpClient;
import com.net.http.RequestConfig;
import com.util.ActivityUtil;
import com.util.BitmapLoader;
import com.util.BitmapUtils;
import com.util.FileUtils;
import com.util.NetworkUtils;
import com.util.StorageUtils;
import com.util.StringUtils;
import com.util.log.Logger;
import com.view.ToastUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Random;

import okhttp3.Call;

import org.json.JSONObject;

public class UserNickAvatarActivity extends BaseActivity implements TextView.OnEditorActionListener{

    private EditText nickEditText;
    private ImageView avatarImageView;
    private Button confirmButton;

    private ImageView leftButton;
    private ImageView rightButton;
    private TextView titleView;

    /**
     * imagePath holds the camera output file's absolute path. It is set in openCamera, checked in
     * the REQUEST_CAMERA branch, and deleted in onDestroy. It stays null when no capture was
     * started.
     */
    private String imagePath;

    @Override
    protected void initWindow() {
        setContentView(R.layout.user_nick_activity_layout);
    }

    @Override
    protected void initArgs(Bundle bundle) {

    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initPresenter() {
        titleView.setText("设置头像昵称");
        // This relies on initListener having already assigned avatarImageView and titleView.
        loadAvatar();
    }

    private void loadAvatar(){
        String username = PreferenceHelper.getInstance().getString("username");
        // This is the same path the REQUEST_CROP branch writes, so a freshly cropped avatar shows
        // from disk without a network fetch.
        String savePath = StorageUtils.getImageDir() + File.separator + username + ".png";
        if(new File(savePath).exists()){
            avatarImageView.setImageBitmap(BitmapUtils.decodeFile(savePath,0));
        }else {
            // The remote face URL is built from the username, the same way submitNickname builds
            // the icon it sends.
            String faceUrl = ApiPaths.getHost("img_facehost_url") + "/face/" + PreferenceHelper.getInstance().getString("username") + ".png";
            if (StringUtils.isNotEmpty(faceUrl)) {
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                // RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4 and drops alpha, which
                // halves the memory for the decoded avatar.
                builder.bitmapConfig(Bitmap.Config.RGB_565);
                builder.cacheInMemory(true);
                builder.imageScaleType(ImageScaleType.EXACTLY);

                DisplayImageOptions options = builder.build();
                ImageLoader.getInstance().displayImage(faceUrl, avatarImageView, options, null);
            } else {
                avatarImageView.setImageResource(R.drawable.avatar_big);
            }
        }

    }

    @Override
    protected void initListener() {
        // All views are found here, and initData and initPresenter use them afterwards.
        nickEditText = (EditText) findViewById(R.id.nickNameEditText);
        avatarImageView = (ImageView) findViewById(R.id.avatarImageView);
        confirmButton = (Button) findViewById(R.id.confirmButton);

        titleView = (TextView) findViewById(R.id.head_title);
        leftButton = (ImageView) findViewById(R.id.head_left);
        rightButton = (ImageView)  findViewById(R.id.head_right);


    }

    @Override
    protected void initData() {
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        avatarImageView.setOnClickListener(this);
        nickEditText.setOnEditorActionListener(this);
    }

    @Override
    public void onClick(View v) {
        // The click is dispatched by view id, and super.onClick still runs for every click,
        // including unmatched ones such as the right button.
        int id = v.getId();
        if(id == R.id.head_left){
            onBackPressed();
        }else if(id == R.id.confirmButton){
            submitNickname();
        }else if(id == R.id.avatarImageView){
            showAvatarPicker();
        }
        super.onClick(v);
    }

    private void showAvatarPicker(){
        // A dialog shown on a destroyed activity's window is rejected by Android, so the picker is
        // skipped in that case.
        if(ActivityUtil.isDestroyed(this)){
            return;
        }
        // The dialog offers only the gallery and a cancel button.
        new AlertDialog.Builder(activity)
                .setTitle("设置头像")
                .setPositiveButton("相册", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openGallery();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }
    private void submitNickname(){
        // The length checks below use the trimmed text. For example, "  ab " becomes "ab" (length
        // 2) and passes, while "abcdef" (length 6) is rejected as too long.
        final String nickname = nickEditText.getText().toString().trim();
        String username = PreferenceHelper.getInstance().getString("username");
        // The icon always points at the username's face URL, whatever avatar is currently shown.
        String icon = ApiPaths.getHost("img_facehost_url") + "/face/" + username + ".png";

        if(StringUtils.isEmpty(nickname)){
            ToastUtil.show(activity, R.drawable.tips_warning,"请输入昵称");
            return;
        }

        if(nickname.length() < 2){
            ToastUtil.show(activity, R.drawable.tips_warning,"昵称太短！");
            return;
        }

        if(nickname.length() > 5){
            ToastUtil.show(activity, R.drawable.tips_warning,"昵称太长！");
            return;
        }

        // Without a network the submit returns silently, with no toast.
        if(!NetworkUtils.isNetworkAvailable(activity)){
            return;
        }
        RequestConfig config = MyApplication.getAppInfo(String.valueOf(new Random().nextLong()));
        final AvatarRequest request = new AvatarRequest(config,username,nickname,icon);
        // The POST carries this activity's tag with the request's URL and params.
        HttpClient.post(request.getUrl(), request.getParams(), tag, new HttpCallback() {
            @Override
            public void onFailure(Call call, Exception exception) {
                ToastUtil.show(activity, R.drawable.tips_error, "提交失败，请重试");
            }

            @Override
            public void onSuccess(String response) {
                JSONObject object = request.parseResponse(response);
                // If the response cannot be parsed, parseResponse returns null and nothing is
                // shown.
                if (object != null) {
                    String code = object.optString("code");
                    // optString turns a numeric 200 into "200" as well, so both a string and a
                    // number code count as success.
                    if("200".equals(code)){
                        // Both caches are cleared so that later displays of the face URL load
                        // again rather than reuse a stored image.
                        ImageLoader.getInstance().clearMemoryCache();
                        ImageLoader.getInstance().clearDiskCache();

                        // The nickname is read from the field again at response time, not taken
                        // from the submitted value.
                        String newNickName = nickEditText.getText().toString().trim();
                        PreferenceHelper.getInstance().putString("nickname", newNickName);

                        ToastUtil.show(activity, R.drawable.tips_success, "设置成功");

                        Intent intent = new Intent();
                        // The result is set before onBackPressed so the caller receives RESULT_OK
                        // when this screen finishes.
                        setResult(RESULT_OK,intent);
                        onBackPressed();
                    }else{
                        // Any other code shows the server's "msg" text, which is an empty string
                        // if the key is absent.
                        String msg = object.optString("msg");
                        ToastUtil.show(activity,R.drawable.tips_error,msg);
                    }
                }

            }
        });
    }

    /* 打开相册 */
    private void openGallery() {
        try {
            Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
            intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            intentFromGallery.putExtra("return-data", false);
            startActivityForResult(intentFromGallery, CropImageActivity.REQUEST_GALLERY);
        } catch (ActivityNotFoundException e) {
            // With no app able to handle the pick, the exception is only logged and the user sees
            // nothing.
            e.printStackTrace();
        }
    }

    /* 直接拍照 */
    private void openCamera() {
        PackageManager pm = this.getPackageManager();
        // A device without a camera returns without starting a capture.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // 设备没有摄像头
            return;
        }

        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String imageDir = StorageUtils.getImageDir();
        // The output file is named by the current time in milliseconds, so each capture gets a new
        // .jpg in the image directory.
        File imageFile = new File(imageDir, System.currentTimeMillis() + ".jpg");
        Uri uri = Uri.fromFile(imageFile);
        if (uri != null) {
            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }
        // imagePath is recorded before launching because onActivityResult for REQUEST_CAMERA reads it to
        // find the photo. The camera writes to that file instead of returning the image data.
        imagePath = imageFile.getAbsolutePath();
        intentFromCapture.putExtra("return-data", false);
        startActivityForResult(intentFromCapture, CropImageActivity.REQUEST_CAMERA);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the camera capture file is deleted. The saved <username>.png avatar is kept for
        // loadAvatar.
        if (StringUtils.isNotEmpty(imagePath)) {
            FileUtils.deleteFile(imagePath);
        }
        imagePath = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both sources, camera and gallery, go through CropImageActivity under REQUEST_CROP, so
        // cropped results arrive in one place.
        switch (requestCode) {
            // camera capture
            case CropImageActivity.REQUEST_CAMERA: {
                // The result code is not read here. A missing path or a photo file that was never
                // written ends the flow.
                if (StringUtils.isEmpty(imagePath)) {
                    return;
                }
                File f = new File(imagePath);
                if (!f.exists()) {
                    return;
                }
                Intent intent = new Intent(this, CropImageActivity.class);
                intent.putExtra("path", imagePath);
                intent.putExtra("type", "camera");
                startActivityForResult(intent, CropImageActivity.REQUEST_CROP);
                break;
            }
            // gallery pick
            case CropImageActivity.REQUEST_GALLERY: {
                if (data == null) {
                    return;
                }
                Uri mImageCaptureUri = data.getData();
                // The gallery result goes on to cropping when it carries either extras or a data
                // URI.
                if (data.getExtras() == null && mImageCaptureUri == null) {
                    return;
                }
                Intent intent = new Intent(this, CropImageActivity.class);
                intent.putExtra("type", "gallery");
                // The whole gallery result intent is forwarded as the "intent" extra for
                // CropImageActivity to read.
                intent.putExtra("intent", data);
                startActivityForResult(intent, CropImageActivity.REQUEST_CROP);
                break;
            }
            // cropped image
            case CropImageActivity.REQUEST_CROP: {
                if (data == null) {
                    return;
                }
                Bundle extras = data.getExtras();
                // CropImageActivity is expected to return the cropped file's location in the
                // "path" extra. An empty path does nothing.
                String path = extras.getString("path");
                if (StringUtils.isNotEmpty(path)) {
                    try {
                        BitmapLoader loader = BitmapLoader.getInstance();
                        // setMaxSize(100, 100) caps the loaded bitmap before it is saved, which
                        // keeps the uploaded avatar small.
                        loader.setMaxSize(100, 100);
                        Bitmap bitmap = loader.loadFile(path);
                        String name = PreferenceHelper.getInstance().getString("username");
                        String savePath = StorageUtils.getImageDir() + File.separator + name + ".png";
                        // The bitmap is saved at quality 100 under the username, overwriting any
                        // earlier avatar at that path.
                        BitmapUtils.saveBitmap(bitmap, savePath, 100);
                        Logger.debug(tag,"已生成头像图片" + savePath);
                        // The bitmap is decoded again from the saved file, so the screen shows
                        // exactly what gets uploaded.
                        avatarImageView.setImageBitmap(BitmapUtils.decodeFile(savePath,0));
                        uploadAvatar(savePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.show(activity, R.drawable.tips_error, "设置头像失败");
                    }
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void uploadAvatar(String filePath){
        // The upload starts only for a non-empty path whose file exists.
        if(StringUtils.isNotEmpty(filePath) && new File(filePath).exists()){
            new AvatarUploadTask(this).execute(filePath);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The switch flags only IME_ACTION_DONE as done.
        boolean done = false;
        switch(actionId){
            case EditorInfo.IME_ACTION_DONE: {
                done = true;
            }
        }
        if (done || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            // For the Enter key, only ACTION_DOWN submits. ACTION_UP is still consumed by
            // returning true, so one key press submits once.
            if (done || event.getAction() == KeyEvent.ACTION_DOWN) {
                submitNickname();
            }
            return true;
        }

        return false;
    }

    /**
     * The task is static and holds only a weak reference, so a running upload does not keep a
     * closed activity in memory.
     */
    private static class AvatarUploadTask extends AsyncTask<String,Integer,String>{
        private WeakReference<UserNickAvatarActivity> activityRef;
        private AvatarUploadTask(UserNickAvatarActivity t){
            activityRef = new WeakReference<>(t);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            return upload(params);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        @Override
        protected void onPostExecute(String response) {
            showUploadResult(response);
        }

        protected String upload(String... params){
            String username = PreferenceHelper.getInstance().getString("username");
            // This runs on the background thread. It sends the file at params[0], along with the
            // username, to the base URL's /file/ReceiveImage path.
            return BitmapUtils.uploadImage(ApiPaths.getBaseUrl() + "/file/ReceiveImage",username,params[0]);
        }

        protected void updateProgress(Integer... values){

        }

        protected void showUploadResult(String response){
            // If the activity has already been collected, the upload result is dropped without a
            // toast.
            UserNickAvatarActivity a = activityRef.get();
            if (a == null) {
                return;
            }
            // The response string "200" counts as success, and any other string counts as failure.
            if(response.equals("200")){
                ToastUtil.show(a.activity, R.drawable.tips_success,"头像上传成功");
            }else{
                ToastUtil.show(a.activity, R.drawable.tips_error,"头像上传失败，请重试");
            }
        }
    }
}
