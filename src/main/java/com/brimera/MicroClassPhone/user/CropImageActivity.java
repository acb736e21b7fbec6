/*
 * Lets the user crop an image inside a fixed-ratio frame and returns the saved crop to the caller.
 * loadSourceImage reads the "type" extra to get the image. For camera it loads the file named by
 * the "path" extra. For gallery it unpacks the picker's result Intent from the "intent" extra and
 * uses either its inline "data" Bitmap or its URI. Any rotation reported for the image is applied
 * to the view. The OK button writes the crop as a JPEG to a fixed temp file and returns that path
 * under "path" with RESULT_OK.
 */
package com.brimera.MicroClassPhone.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.user.cropper.CropImageView;
import com.base.BaseActivity;
import com.util.BitmapLoader;
import com.util.BitmapUtils;
import com.util.ScreenUtil;
import com.util.StorageUtils;
import com.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class CropImageActivity extends BaseActivity {

    /**
     * Request codes the caller uses to start the gallery picker, the camera and this screen, and
     * to route their results in onActivityResult; they must stay distinct.
     */
    public static final int REQUEST_CAMERA = 0x2538;
    public static final int REQUEST_GALLERY = 0x1c;
    public static final int REQUEST_CROP = 0x3be;

    /**
     * Values expected in the "type" extra. A non-empty value other than these loads nothing, so
     * the screen closes. A missing or empty type returns early and leaves the screen open with no
     * image.
     */
    public static final String TYPE_CAMERA = "camera";
    public static final String TYPE_GALLERY = "gallery";

    private int screenWidth;
    private int screenHeight;

    private TextView titleText;
    private ImageView leftButton;
    private ImageView rightButton;

    private CropImageView cropImageView;

    /**
     * Image shown in the crop view; it is recycled in onDestroy.
     */
    private Bitmap sourceBitmap;


    private static final String KEY_ASPECT_RATIO_X = "ASPECT_RATIO_X";
    private static final String KEY_ASPECT_RATIO_Y = "ASPECT_RATIO_Y";

    /**
     * Width and height ratio of the crop frame; 10:10 gives a square. Both are saved across
     * instance-state recreation.
     */
    private int aspectRatioX = 10;
    private int aspectRatioY = 10;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(KEY_ASPECT_RATIO_X, aspectRatioX);
        outState.putInt(KEY_ASPECT_RATIO_Y, aspectRatioY);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        aspectRatioX = savedInstanceState.getInt(KEY_ASPECT_RATIO_X);
        aspectRatioY = savedInstanceState.getInt(KEY_ASPECT_RATIO_Y);
    }

    @Override
    protected void initWindow() {
        setContentView(R.layout.crop_layout);
    }

    @Override
    protected void initArgs(Bundle bundle) {

    }

    @Override
    protected void initView() {
        // The screen size caps the decoded image size in loadSourceImage.
        screenWidth = ScreenUtil.getScreenWidth(this);
        screenHeight = ScreenUtil.getScreenHeight(this);
    }

    @Override
    protected void initPresenter() {
        titleText.setText("编辑图片");

        rightButton.setVisibility(View.VISIBLE);
        rightButton.setImageResource(R.drawable.title_btn_ok);

        cropImageView.setFixedAspectRatio(true);   // 宽 高 比例固定
        cropImageView.setAspectRatio(aspectRatioX, aspectRatioY);
        cropImageView.setGuidelines(0);

        loadSourceImage();
    }

    @Override
    protected void initListener() {
        titleText = (TextView) findViewById(R.id.head_title);
        leftButton = (ImageView) findViewById(R.id.head_left);
        rightButton = (ImageView) findViewById(R.id.head_right);
        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
    }

    @Override
    protected void initData() {
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    private void saveCroppedImage() {

        // The file name is fixed, so each save overwrites the previous crop.
        String outfile = StorageUtils.getImageDir() + File.separator
                + "cropTemp.jpg";
        try {
            Bitmap cropedBitmap = cropImageView.getCroppedImage();
            boolean saved;
            // Wide crops are shrunk before encoding. For example, a 1600-pixel-wide crop is saved
            // 1280 wide (×0.8), while a 1000-wide crop keeps its size. Both are encoded at JPEG
            // quality 60.
            if (cropedBitmap.getWidth() >= 1280) {
                saved = BitmapUtils.saveJpeg(BitmapUtils.scale(cropedBitmap, 0.8f, 0.8f), outfile, 60);
            } else {
                saved = BitmapUtils.saveJpeg(cropedBitmap, outfile, 60);
            }

            // The cropped bitmap is recycled once encoded, because the caller receives the file,
            // not the bitmap.
            if (!cropedBitmap.isRecycled()) {
                cropedBitmap.recycle();
            }
            if (!saved) {
                onBackPressed();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
            return;
        }

        // Runs only when saving succeeded; on failure the screen closes without setting a result.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The caller reads this "path" key to load the crop.
        bundle.putString("path", outfile);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        onBackPressed();
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left:
                onBackPressed();
                break;
            case R.id.head_right:
                saveCroppedImage();
                break;
        }
        super.onClick(v);
    }

    private void loadSourceImage() {
        Intent intent = getIntent();
        String type = intent.getStringExtra("type");
        // 根据类型，获得对应的参数
        String imagePath = null; // 照相获取的文件路径
        int rotate = 0;
        if (StringUtils.isEmpty(type)) {
            return;
        }
        BitmapLoader loader = BitmapLoader.getInstance();
        // Decoding is capped at 80% of each screen dimension. For example, a 1080×1920 screen
        // gives a cap of 864×1536, and the int cast drops any fraction.
        loader.setMaxSize((int) (0.8 * screenWidth), (int) (0.8 * screenHeight));
        if (type.equals(TYPE_CAMERA)) { // 拍照返回的图片
            imagePath = intent.getStringExtra("path");
            try {
                rotate = BitmapLoader.readRotation(imagePath);
                sourceBitmap = loader.loadFile(imagePath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

        } else if (type.equals(TYPE_GALLERY)) { // 图片库返回的图片
            try {
                Intent chosenImageIntent = (Intent) intent.getParcelableExtra("intent");
                Uri chosenImageUri = chosenImageIntent.getData();
                // A picker result may carry a Bitmap under "data" or only a URI. The inline Bitmap
                // takes priority, and the URI is decoded only when no Bitmap is present.
                Bundle bundle = chosenImageIntent.getExtras();
                if (bundle != null) {
                    sourceBitmap = (Bitmap) bundle.get("data");
                    // 当返回值为data的情况，不需要处理，直接将返回的Bitmap，进行裁剪
                    if (sourceBitmap == null && chosenImageUri != null) {
                        rotate = BitmapUtils.getRotation(activity, chosenImageUri);
                        sourceBitmap = loader.loadUri(chosenImageUri, this);
                    }
                } else {
                    if (chosenImageUri != null) {
                        rotate = BitmapUtils.getRotation(activity, chosenImageUri);
                        sourceBitmap = loader.loadUri(chosenImageUri, this);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        if (sourceBitmap != null) {
            cropImageView.setImageBitmap(sourceBitmap);
        }
        // Rotation is applied after the bitmap is set, so it acts on the loaded image.
        if (rotate != 0) {
            cropImageView.rotateImage(rotate);
        }
        // If neither branch produced a bitmap, the screen closes instead of showing an empty crop
        // frame.
        if (sourceBitmap == null) {
            onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
        }
        System.gc();
    }


}
