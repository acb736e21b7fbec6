/*
 * Looks up Chinese text typed, spoken or tapped by the user, and shows what the dictionary service
 * returns. Every path (confirm button, keyboard search action, last voice result, a tapped synonym
 * or antonym, or the book_word argument) sets currentWord and calls search(), which picks the
 * character, word or idiom request by length. Responses are rendered into views that
 * hideResultViews() resets first; a single character takes a second request for an image, which
 * GifDownloadTask fetches and showGif draws. Pronunciation comes from an MP3 per pinyin reading,
 * or from the cloud speech synthesizer, and idioms get a video button instead. initPresenter uses
 * views bound in initListener, and voice input needs the resultMap made in initView, so those
 * hooks must run first.
 */
package com.brimera.MicroClassPhone.tool.cidian.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.main.ApiPaths;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.brimera.MicroClassPhone.tool.cidian.api.CharRequest;
import com.brimera.MicroClassPhone.tool.cidian.api.IdiomRequest;
import com.brimera.MicroClassPhone.tool.cidian.api.ImageRequest;
import com.brimera.MicroClassPhone.tool.cidian.api.WordRequest;
import com.brimera.MicroClassPhone.tool.cidian.util.SpeechResultParser;
import com.brimera.MicroClassPhone.tool.video.VideoInfo;
import com.brimera.MicroClassPhone.tool.video.player.VideoPlayer;
import com.base.BaseActivity;
import com.net.http.HttpCallback;
import com.net.http.HttpClient;
import com.net.http.RequestConfig;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.util.log.Logger;
import com.util.NetworkUtils;
import com.util.ScreenUtil;
import com.util.StringUtils;
import com.view.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 汉语词典activity
 *
 */
public class ChineseCidianActivity extends BaseActivity implements
        MediaPlayer.OnPreparedListener, TextView.OnEditorActionListener {

    /**
     * Request code passed to ActivityCompat.requestPermissions and matched again in
     * onRequestPermissionsResult; the two must stay equal or the result is ignored.
     */
    private final static int REQUEST_CODE_PERMISSIONS = 0;
    /**
     * Created on first use by showGif and inserted at index 0 of gifContainer; hideResultViews
     * checks it for null because a search may render before any image has been shown.
     */
    private GifImageView gifImageView;
    private ImageView leftGifImage;
    /**
     * At most one of gifDrawable and bitmap holds an image after showGif: an animated decode fills
     * gifDrawable, a still decode fills bitmap; releaseGif frees both before each new image and on
     * destroy.
     */
    private GifDrawable gifDrawable;
    private Bitmap bitmap;
    /**
     * 返回按钮
     */
    private ImageView backButton;
    /**
     * 标题
     */
    private TextView titleView;
    /**
     * 语音输入按钮
     */
    private ImageView rightButton;
    /**
     * 查询内容输入框
     */
    private EditText contentEdit;

    // 语音合成
    private SpeechSynthesizer synthesizer;
    // 语音听写
    private SpeechRecognizer recognizer;
    // 语音服务
    private SpeechUtility speechUtility;
    // 语音动画
    private AnimationDrawable voiceAnimation;
    // 语音动画图标
    private ImageView voiceImage;
    // 查询按钮
    private ImageButton confirmButton;
    // 笔画描述
    private TextView bihuaView;
    // 部首描述
    private TextView bushouView;
    private TextView jiegouView;
    private TextView bishunView;
    // 例句描述
    private TextView exampleView;
    // 近义词描述
    private TextView jingyiView;
    // 反义词描述
    private TextView fanView;
    /**
     * Shows the HTML explanation, taken from "content" for words and "chengyujs" for idioms.
     */
    private TextView explainView;
    /**
     * Shows the "from" field of an idiom response, prefixed with the source label; only idiom
     * results make it visible.
     */
    private TextView sourceView;
    // 拼音发音按钮
    private ImageView pinyinSoundView;
    // 内容布局
    private ViewGroup contentLayout;
    // 拼音布局
    private ViewGroup pinyinLayout;
    // 背景
    private ImageView bgImageView;

    // 近义
    private ViewGroup jingyiLayout;
    // 反义
    private ViewGroup fanLayout;

    /**
     * Overflow rows for synonyms and antonyms: words put entries 8 to 13 here, idioms entries 5 to
     * 8; they are only made visible when the list is longer than the main row holds.
     */
    private ViewGroup jingyiMoreLayout;
    private ViewGroup fanMoreLayout;

    // 运行时候所需的权限
    private boolean permissionGranted = true;
    protected String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};

    /**
     * The GIF download started by the last character lookup; onPause and onDestroy cancel it so
     * its result is not drawn afterwards.
     */
    private GifDownloadTask gifTask;
    private ViewGroup gifContainer;

    /**
     * Downloads the image bytes off the main thread and hands them to showGif on the main thread;
     * the weak reference lets the activity be collected while a download is still running.
     */
    private static class GifDownloadTask extends AsyncTask<String, Integer, byte[]> {

        private WeakReference<ChineseCidianActivity> activityRef;

        private GifDownloadTask(ChineseCidianActivity activity) {
            activityRef = new WeakReference<ChineseCidianActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected byte[] doInBackground(String... arg0) {
            // Returns null on a malformed URL, on an IO error or when the response code is not
            // 200; otherwise it returns the whole body read in 1024-byte chunks. An empty image
            // URL from loadCharImage fails in new URL and ends here with null.
            byte[] bitmap = null;
            HttpURLConnection conn = null;
            try {
                URL url = new URL(arg0[0]);
                conn = (HttpURLConnection) url.openConnection();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int ch = 0;
                InputStream is = conn.getInputStream();
                if (conn.getResponseCode() == 200) {
                    byte[] bs = new byte[1024];
                    // read returns -1 at end of stream; the test is > 0 so that a zero-length read
                    // also ends the loop.
                    while ((ch = is.read(bs)) > 0) {
                        baos.write(bs, 0, ch);
                    }
                    bitmap = baos.toByteArray();
                    return bitmap;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (conn != null)
                    conn.disconnect();
            }

            return bitmap;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(byte[] result) {
            if (result == null || result.length <= 0) {
                return;
            }
            // A cancelled task, or one whose activity has been collected, draws nothing;
            // isCancelled covers the case where cancel(true) arrives after the bytes are already
            // read.
            if (activityRef.get() != null && !isCancelled()) {
                activityRef.get().showGif(result);
            }
        }
    }

    /**
     * Leaving the screen stops listening and speaking and cancels the GIF download; the
     * recognizer, synthesizer and players themselves are kept until onDestroy.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopRecognition();
        stopSpeaking();

        if (gifTask != null && !gifTask.isCancelled()) {
            gifTask.cancel(true);
        }
    }

    private void stopSpeaking() {
        if (synthesizer != null) {
            synthesizer.stopSpeaking();
        }
    }

    /**
     * Stops recognition and the current utterance, then destroys the synthesizer; the listener is
     * cleared too, so a later speakWord would pass a null listener.
     */
    private void releaseSynthesizer() {
        stopRecognition();
        if (synthesizer != null) {
            synthesizer.stopSpeaking();
            synthesizer.destroy();
        }
        synthesizer = null;
        synthesizerListener = null;
    }

    private void stopRecognition() {
        if (recognizer != null) {
            recognizer.stopListening();
            recognizer.cancel();
        }
    }

    /**
     * Destroys the recognizer and drops resultMap; after this appendResult and the voice dialog
     * cannot run, so it is only called from onDestroy.
     */
    private void releaseRecognizer() {
        stopRecognition();
        if (recognizer != null) {
            recognizer.destroy();
        }
        recognizer = null;
        recognizerListener = null;
        resultMap = null;
    }

    private void releaseUtility() {
        if (speechUtility != null) {
            speechUtility.destroy();
        }
        speechUtility = null;
    }

    /**
     * Releases the speech objects, cancels the GIF download, pauses and releases both media
     * players, frees the GIF memory and clears the click listeners; gifImageView is nulled before
     * releaseGif, which only touches gifDrawable and bitmap.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseRecognizer();
        releaseSynthesizer();
        releaseUtility();

        if (gifTask != null && !gifTask.isCancelled()) {
            gifTask.cancel(true);
        }

        if (wordPlayer != null) {
            if (wordPlayer.isPlaying()) {
                wordPlayer.pause();
            }
            wordPlayer.release();
        }
        wordPlayer = null;
        if (rawPlayer != null) {
            rawPlayer.release();
        }
        rawPlayer = null;
        gifImageView = null;
        releaseGif();
        currentWord = null;
        pinyinSoundListener = null;
        soundClickListener = null;
        videoClickListener = null;
    }

    /**
     * The back button leaves the screen, the title bar's right button starts voice input, and the
     * confirm button stops any listening, then searches the trimmed text of the input box.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.head_left:
                onBackPressed();
                break;
            case R.id.head_right:
                hideKeyboard();
                startVoiceInput();
                break;
            case R.id.confirmButton:
                stopRecognition();
                hideKeyboard();
                // trim drops spaces around the query, so "  好 " is searched as the single
                // character "好".
                currentWord = contentEdit.getText().toString().trim();
                search();
                break;
        }
        super.onClick(view);
    }

    /**
     * While permissionGranted is true the missing permission is requested first; the dialog is
     * only shown when the package already holds RECORD_AUDIO at the time of the tap, so a first
     * tap that raises the system prompt shows nothing else and the user taps again.
     */
    private void startVoiceInput() {
        if (permissionGranted) {
            requestPermissions(permissions);
        }
        String packageName = ScreenUtil.getPackageName(activity);
        int recordAudio = getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, packageName);
        if (recordAudio == PackageManager.PERMISSION_GRANTED) {
            // 使用SpeechRecognizer对象，可根据回调消息自定义界面；
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setMessage("请说出您要查找的字词");
            dialog.setTitle("语音输入");
            dialog.setPositiveButton("开始", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The recognizer is created once, on first use, set to Mandarin dictation, and
                    // then reused for later sessions until releaseRecognizer.
                    if (recognizer == null) {
                        recognizer = SpeechRecognizer.createRecognizer(activity.getApplicationContext(), null);
                        recognizer.setParameter("domain", "iat");
                        recognizer.setParameter("language", "zh_cn");
                        recognizer.setParameter("accent", "mandarin");
                    }
                    // Clearing the map drops segments from the previous session, so the new text
                    // replaces the old query instead of being appended to it; the ding sound plays
                    // before listening starts.
                    resultMap.clear();
                    playRaw(R.raw.ding);
                    int ret = recognizer.startListening(recognizerListener);
                    // A non-zero return from startListening means the session did not start, and
                    // the user is asked to retry.
                    if (ret != 0) {
                        ToastUtil.show(activity, R.drawable.tips_error, "请重试");
                    }
                }
            });
            dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.create().show();
        }
    }


    /**
     * Opens this app's own store page through a market URI; if no app can handle the intent, the
     * exception is printed and nothing else happens.
     */
    private void openMarket() {
        try {
            String str = "market://details?id=" + ScreenUtil.getPackageName(activity);
            Intent localIntent = new Intent(Intent.ACTION_VIEW);
            localIntent.setData(Uri.parse(str));
            startActivity(localIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays short bundled sounds such as the ding before dictation; only one exists at a time.
     */
    private MediaPlayer rawPlayer;

    /**
     * Any previous sound is stopped and released before a new one is created; a failure in create
     * or start is printed and the sound is skipped.
     */
    private void playRaw(int raw) {
        if (rawPlayer != null) {
            rawPlayer.stop();
            rawPlayer.release();
            rawPlayer = null;
        }

        try {
            rawPlayer = MediaPlayer.create(this, raw);
            rawPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dictation segments keyed by the "sn" field of each result; the LinkedHashMap made in
     * initView keeps insertion order, so segments join in the order they first arrived.
     */
    private HashMap<String, String> resultMap;

    /**
     * Each partial result is parsed to text and stored under its sn, then the whole map is
     * rejoined and written into the input box with the cursor at the end. Example: sn "1" gives
     * "你", then sn "2" gives "好", so the box shows "你好"; a second result with sn "2" replaces "好"
     * in place.
     */
    private void appendResult(RecognizerResult result) {
        // 解析听写结果
        String text = SpeechResultParser.parse(result.getResultString());
        // If the JSON cannot be parsed, sn stays null and the text is stored under the null key,
        // which HashMap allows, so every unparsable segment overwrites the one before it.
        String sn = null;
        // 读取json结果中的sn字段
        try {
            JSONObject resultJson = new JSONObject(result.getResultString());
            sn = resultJson.optString("sn");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        resultMap.put(sn, text);

        StringBuffer resultBuffer = new StringBuffer();
        for (String key : resultMap.keySet()) {
            resultBuffer.append(resultMap.get(key));
        }
        contentEdit.setText(resultBuffer.toString());
        contentEdit.setSelection(contentEdit.length());
    }

    // 听写监听器
    private RecognizerListener recognizerListener = new RecognizerListener() {

        @Override
        public void onVolumeChanged(int volume, byte[] data) {

        }

        // Every segment updates the box; on the last one the text is cleaned and searched
        // automatically when it has 1 to 4 characters, otherwise it is left in the box for
        // editing. A 3-character result still reaches search(), which has no branch for length 3
        // and shows nothing.
        @Override
        public void onResult(RecognizerResult recognizerResult, boolean isLast) {
            Logger.debug(tag, "result:" + recognizerResult.getResultString());
            appendResult(recognizerResult);
            // 解析听写结果,是否为最后一段
            if (isLast) {
                String newString = contentEdit.getText().toString();
                newString = StringUtils.cleanInput(newString);
                contentEdit.setText(newString);

                if (newString.length() > 0 && newString.length() < 5) {
                    currentWord = newString;
                    search();
                } else {
                    contentEdit.setSelection(newString.length());
                }
                stopVoiceAnimation();
            }
        }

        @Override
        public void onEndOfSpeech() {
            stopVoiceAnimation();
        }

        // Error codes 59 and 61 give warning toasts, 58 and every other code give error toasts; in
        // each case the voice animation is stopped first.
        @Override
        public void onError(SpeechError error) {
            Logger.debug(tag, "error:" + error.getPlainDescription(true));
            stopVoiceAnimation();
            if (error.getErrorCode() == 59) {
                ToastUtil.show(activity, R.drawable.tips_warning, "声音太小");
            } else if (error.getErrorCode() == 61) {
                ToastUtil.show(activity, R.drawable.tips_warning, "声音太短");
            } else if (error.getErrorCode() == 58) {
                ToastUtil.show(activity, R.drawable.tips_error, "太多噪音");
            } else {
                ToastUtil.show(activity, R.drawable.tips_error, "请重试");
            }
        }

        @Override
        public void onBeginOfSpeech() {
            startVoiceAnimation();
        }

        @Override
        public void onEvent(int i, int i1, int i2, Bundle bundle) {

        }
    };

    /**
     * One player reused for every pinyin reading; it is created with the activity as its prepared
     * listener, so playback starts in onPrepared.
     */
    private MediaPlayer wordPlayer;

    /**
     * Streams the recorded MP3 for one reading of currentWord. The URL is the dictionary host,
     * then "/word/", the URL-encoded word, "/", the encoded reading and ".mp3". For "好" and "hǎo"
     * the path ends in /word/%E5%A5%BD/h%C7%8Eo.mp3.
     */
    private void playWord(String letter) {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            return;
        }

        if (StringUtils.isEmpty(letter)) {
            return;
        }

        if (StringUtils.isEmpty(currentWord)) {
            return;
        }

        if (wordPlayer == null) {
            wordPlayer = new MediaPlayer();
            wordPlayer.setOnPreparedListener(this);
            wordPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        try {
            // reset returns the reused player to its idle state, which setDataSource needs after
            // any earlier playback.
            wordPlayer.reset();
            String urlString = ApiPaths.getHost("dictionary_url") + "/word/" + URLEncoder.encode(currentWord, "UTF-8") + "/" + URLEncoder.encode(letter, "UTF-8") + ".mp3";
            wordPlayer.setDataSource(urlString);
            wordPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // If the source cannot be set (for example, a bad URL), the whole word is spoken by
            // the synthesizer instead.
            speakWord();
        }
    }

    /**
     * The query shared by every search, playback and video path; it is set before search() runs,
     * and the pronunciation and video listeners read it later.
     */
    private String currentWord;

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        Log.e("mediaPlayer", "onPrepared");
    }

    // 合成监听器
    private SynthesizerListener synthesizerListener = new SynthesizerListener() {

        @Override
        public void onSpeakResumed() {

        }

        @Override
        public void onSpeakProgress(int i, int i1, int i2) {

        }

        @Override
        public void onSpeakPaused() {

        }

        @Override
        public void onSpeakBegin() {

        }

        @Override
        public void onEvent(int i, int i1, int i2, Bundle bundle) {

        }

        @Override
        public void onCompleted(SpeechError e) {

        }

        @Override
        public void onBufferProgress(int i, int i1, int i2, String s) {

        }
    };

    // 发音监听器
    private View.OnClickListener pinyinSoundListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (pinyinParts == null) {
                return;
            }
            if (pinyinParts.length <= 0) {
                return;
            }

            ImageView imageView = (ImageView) view;
            Integer index = (Integer) imageView.getTag();
            final String letter = pinyinParts[index];

            if (StringUtils.isNotEmpty(letter)) {
                playWord(letter);
            }
        }
    };

    // 发音监听器
    private View.OnClickListener soundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (StringUtils.isNotEmpty(currentWord)) {
                speakWord();
            }
        }
    };

    // 视频监听器
    private View.OnClickListener videoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (StringUtils.isEmpty(currentWord)) {
                return;
            }
            if (currentWord.length() < 3) {
                return;
            }

            String videoURL = null;
            try {
                videoURL = "chengyu/" + URLEncoder.encode(currentWord, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (videoURL != null) {
                VideoInfo vi = new VideoInfo();
                vi.setTitle(currentWord);
                vi.setImageName(videoURL);


                Intent intent = new Intent(activity, VideoPlayer.class);
                Bundle bundle = new Bundle();

                bundle.putSerializable("video", vi);
                bundle.putString("videoURL", ApiPaths.getHost("dictionary_url") + "/video/");

                intent.putExtras(bundle);

                startActivity(intent);
            }
        }
    };

    // 读音
    private void speakWord() {
        if (StringUtils.isEmpty(currentWord)) {
            return;
        }

        if (currentWord.length() < 1) {
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(activity)) {
            return;
        }

        synthesizer = SpeechSynthesizer.createSynthesizer(activity.getApplicationContext(), null);
        synthesizer.setParameter("voice_name", "xiaoyan");
        synthesizer.setParameter("speed", "0");
        synthesizer.setParameter("volume", "100");
        synthesizer.setParameter("engine_type", "cloud");
        synthesizer.startSpeaking(currentWord, synthesizerListener);
    }

    /**
     * Resets the result area before each render: it hides every result view, empties the dynamic
     * rows and clears the pinyin view fields. searchIdiom depends on that last step, since it only
     * builds its pinyin row when pinyinTextView is null.
     */
    private void hideResultViews() {
        bishunView.setVisibility(View.GONE);
        bihuaView.setVisibility(View.GONE);
        jiegouView.setVisibility(View.GONE);
        exampleView.setVisibility(View.GONE);
        explainView.setVisibility(View.GONE);
        bushouView.setVisibility(View.GONE);
        jingyiView.setVisibility(View.GONE);
        fanView.setVisibility(View.GONE);
        sourceView.setVisibility(View.GONE);
        bgImageView.setVisibility(View.GONE);

        jingyiLayout.setVisibility(View.GONE);
        fanLayout.setVisibility(View.GONE);
        if (gifImageView != null) {
            gifImageView.setVisibility(View.GONE);
        }
        if (leftGifImage != null) {
            leftGifImage.setVisibility(View.GONE);
        }

        pinyinLayout.setVisibility(View.GONE);
        pinyinLayout.removeAllViews();

        jingyiLayout.removeAllViews();
        fanLayout.removeAllViews();
        jingyiMoreLayout.removeAllViews();
        fanMoreLayout.removeAllViews();

        contentLayout.setVisibility(View.VISIBLE);
        pinyinTextView = null;
        pinyinSoundView = null;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
        }
    }

    private void showKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) contentEdit.getContext().getSystemService(INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(contentEdit, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Picks the request by character count: "好" goes to searchChar, "你好" to searchWord and "画蛇添足"
     * to searchIdiom; 3 or more than 4 characters send nothing. An empty query prompts with a
     * toast and the keyboard, and with no network it returns silently.
     */
    private void search() {
        if (activity.isFinishing()) {
            return;
        }
        if (StringUtils.isEmpty(currentWord)) {
            ToastUtil.show(activity, R.drawable.tips_warning, "请输入单字、词语、成语");
            showKeyboard();
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(activity)) {
            return;
        }

        if (currentWord.length() == 1) {
            searchChar();
        } else if (currentWord.length() == 2) {
            searchWord();
        } else if (currentWord.length() == 4) {
            searchIdiom();
        }
    }

    /**
     * Initial query handed in through the book_word extra, or restored from saved state;
     * initPresenter searches it once at start.
     */
    private String bookWord;
    /**
     * The last character response; searchChar stores it and showCharResult reads it after the
     * image request, whichever way that ends.
     */
    private JSONObject wordJson;

    private String pinyin;
    /**
     * The comma-separated readings of the last character, indexed by the tags on its sound
     * buttons.
     */
    private String[] pinyinParts;

    /**
     * Renders a two-character word: pinyin with a sound button, explanation, example, and synonym
     * and antonym rows. Each list puts its first 7 entries in the main row and the next 6 in the
     * overflow row and drops the rest, so 15 synonyms show as 7 + 6.
     */
    private void searchWord() {
        final WordRequest request = new WordRequest(currentWord);
        HttpClient.execute(request.build(), tag, new HttpCallback() {

            @Override
            public void onFailure(Call call, Exception exception) {
                // A cancelled call changes nothing on screen; any other failure closes the loading
                // indicator and reports not found.
                if (call.isCanceled()) {
                } else {
                    hideLoading();
                    ToastUtil.show(activity, R.drawable.tips_error, "没有找到！");
                }
            }

            @Override
            public void onSuccess(String responseText) {
                // parse returning null means the response held no entry, which gives the not found
                // toast.
                JSONObject responseJson = request.parse(responseText);
                hideLoading();
                if (responseJson != null) {
                    hideResultViews();

                    pinyin = responseJson.optString("pinyin");
                    String content = responseJson.optString("content");
                    String example = responseJson.optString("example");

                    if (StringUtils.isNotEmpty(pinyin)) {
                        pinyinLayout.setVisibility(View.VISIBLE);

                        pinyinTextView = new TextView(activity);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                        pinyinTextView.setText("读音：" + pinyin);
                        pinyinTextView.setTextSize(15);
                        ColorStateList pinyinColorStates = getBaseContext().getResources().getColorStateList(R.color.cidian_txt);
                        if (pinyinColorStates != null) {
                            pinyinTextView.setTextColor(pinyinColorStates);
                        }
                        pinyinTextView.getPaint().setFakeBoldText(true);
                        pinyinLayout.addView(pinyinTextView, params);

                        pinyinSoundView = new ImageView(activity);
                        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(10, 0, 0, 0);
                        pinyinSoundView.setImageResource(R.drawable.btn_sound);
                        pinyinSoundView.setOnClickListener(soundClickListener);
                        pinyinLayout.addView(pinyinSoundView, params);

                        pinyinTextView.setVisibility(View.VISIBLE);
                        pinyinSoundView.setVisibility(View.VISIBLE);
                    }

                    if (StringUtils.isNotEmpty(content)) {
                        explainView.setVisibility(View.VISIBLE);
                        explainView.setText(Html.fromHtml(content));
                    }

                    if (StringUtils.isNotEmpty(example)) {
                        exampleView.setVisibility(View.VISIBLE);
                        exampleView.setText(Html.fromHtml("<b>例句：</b>" + "<br>" + example));
                    }

                    try {
                        // optJSONArray returns null when the key is missing or is not an array,
                        // and then the section stays hidden.
                        JSONArray array = responseJson.optJSONArray("jin");
                        if (array != null) {
                            jingyiView.setVisibility(View.VISIBLE);
                            jingyiLayout.setVisibility(View.VISIBLE);
                            jingyiLayout.removeAllViews();

                            int len = array.length();
                            if (len > 7) {
                                jingyiMoreLayout.setVisibility(View.VISIBLE);
                                jingyiMoreLayout.removeAllViews();
                            }
                            for (int i = 0; i < len; i++) {
                                if (i < 7) {
                                    addJingyi((String) array.get(i));
                                } else if (i < 13) {
                                    addJingyiMore((String) array.get(i));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONArray array = responseJson.optJSONArray("fan");
                        if (array != null) {
                            fanView.setVisibility(View.VISIBLE);
                            fanLayout.setVisibility(View.VISIBLE);
                            fanLayout.removeAllViews();

                            int len = array.length();
                            if (len > 7) {
                                fanMoreLayout.setVisibility(View.VISIBLE);
                                fanMoreLayout.removeAllViews();
                            }
                            for (int i = 0; i < len; i++) {
                                if (i < 7) {
                                    addFanTag((String) array.get(i));
                                } else if (i < 13) {
                                    addFanMore((String) array.get(i));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastUtil.show(activity, R.drawable.tips_error, "没有找到！");
                }
            }
        });
    }

    /**
     * The character lookup is chained: this response is kept in wordJson, and rendering waits
     * until loadCharImage has finished, so the text and the image appear together.
     */
    private void searchChar() {
        showLoading();
        final CharRequest charRequest = new CharRequest(currentWord);
        HttpClient.execute(charRequest.build(), tag, new HttpCallback() {
            @Override
            public void onFailure(Call call, Exception exception) {
                if (call.isCanceled()) {

                } else {
                    hideLoading();
                    ToastUtil.show(activity, R.drawable.tips_error, "没有找到！");
                }
            }


            @Override
            public void onSuccess(String responseText) {
                JSONObject responseJson = charRequest.parse(responseText);
                hideLoading();
                if (responseJson != null) {
                    wordJson = responseJson;
                    loadCharImage();
                } else {
                    ToastUtil.show(activity, R.drawable.tips_error, "没有找到！");
                }
            }
        });
    }

    /**
     * Requests the character's image. A random long, as a string, is passed to getAppInfo to build
     * the request config. On failure the text result still shows; on success the text shows and
     * the GIF download starts, but only if currentWord is still a single character.
     */
    private void loadCharImage() {
        Random r = new Random();
        final long tt = r.nextLong();
        RequestConfig config = MyApplication.getAppInfo(String.valueOf(tt));
        final ImageRequest imageRequest = new ImageRequest(config, currentWord);
        HttpClient.execute(imageRequest.build(), tag, new HttpCallback() {

            @Override
            public void onFailure(Call call, Exception exception) {
                if (call.isCanceled()) {
                } else {
                    hideLoading();
                    showCharResult();
                }
            }


            @Override
            public void onSuccess(String responseText) {
                JSONObject responseJson = imageRequest.parse(responseText);
                if (responseJson != null) {
                    String imageURL = responseJson.optString("image");
                    if (StringUtils.isNotEmpty(currentWord) && currentWord.length() == 1) {
                        showCharResult();
                        gifTask = new GifDownloadTask(ChineseCidianActivity.this);
                        gifTask.execute(imageURL);
                    }
                } else {
                    showCharResult();
                }
            }
        });
    }

    private TextView pinyinTextView;

    /**
     * Renders a four-character idiom with its explanation, example, source and synonym and antonym
     * rows; each list takes 4 entries in the main row and the next 4 in the overflow row. The
     * button next to the pinyin opens the video through videoClickListener instead of playing
     * sound.
     */
    private void searchIdiom() {
        final IdiomRequest request = new IdiomRequest(currentWord);
        HttpClient.execute(request.build(), tag, new HttpCallback() {

            @Override
            public void onFailure(Call call, Exception exception) {
                if (call.isCanceled()) {
                } else {
                    hideLoading();
                    ToastUtil.show(activity, R.drawable.tips_error, "没有找到！");
                }
            }

            @Override
            public void onSuccess(String responseText) {
                JSONObject responseJson = request.parse(responseText);
                hideLoading();
                if (responseJson != null) {
                    hideResultViews();

                    pinyin = responseJson.optString("pinyin");
                    String content = responseJson.optString("chengyujs");
                    String example = responseJson.optString("example");
                    String come_from = responseJson.optString("from");

                    if (StringUtils.isNotEmpty(pinyin)) {
                        pinyinLayout.setVisibility(View.VISIBLE);
                        // Always true after hideResultViews, so the pinyin row is rebuilt for each
                        // idiom result.
                        if (pinyinTextView == null) {
                            pinyinTextView = new TextView(activity);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            pinyinTextView.setTextSize(15);
                            ColorStateList pinyinColorStates = getBaseContext().getResources().getColorStateList(R.color.cidian_txt);
                            if (pinyinColorStates != null) {
                                pinyinTextView.setTextColor(pinyinColorStates);
                            }
                            pinyinTextView.setText("读音：" + pinyin);
                            pinyinTextView.getPaint().setFakeBoldText(true);
                            pinyinLayout.addView(pinyinTextView, params);

                            pinyinTextView.setVisibility(View.VISIBLE);

                            pinyinSoundView = new ImageView(activity);
                            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.setMargins(15, 0, 0, 0);
                            pinyinSoundView.setImageResource(R.drawable.btn_video);
                            pinyinSoundView.setOnClickListener(videoClickListener);
                            pinyinLayout.addView(pinyinSoundView, params);
                            pinyinSoundView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (StringUtils.isNotEmpty(content)) {
                        explainView.setVisibility(View.VISIBLE);
                        explainView.setText(Html.fromHtml(content));
                    }

                    if (StringUtils.isNotEmpty(example)) {
                        exampleView.setVisibility(View.VISIBLE);
                        exampleView.setText(Html.fromHtml("<b>例句：</b>" + "<br>" + example));
                    }

                    if (StringUtils.isNotEmpty(come_from)) {
                        sourceView.setVisibility(View.VISIBLE);
                        sourceView.setText(Html.fromHtml("出处：" + come_from));
                    }

                    // 近义
                    try {
                        JSONArray synonyms = responseJson.optJSONArray("tongyi");
                        if (synonyms != null) {
                            jingyiView.setVisibility(View.VISIBLE);
                            jingyiLayout.setVisibility(View.VISIBLE);
                            jingyiLayout.removeAllViews();

                            int len = synonyms.length();
                            if (len > 4) {
                                jingyiMoreLayout.setVisibility(View.VISIBLE);
                                jingyiMoreLayout.removeAllViews();
                            }
                            for (int i = 0; i < len; i++) {
                                if (i < 4) {
                                    addJingyi((String) synonyms.get(i));
                                } else if (i < 8) {
                                    addJingyiMore((String) synonyms.get(i));
                                }

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // 反义
                    try {
                        JSONArray array = responseJson.optJSONArray("fanyi");
                        if (array != null) {
                            fanView.setVisibility(View.VISIBLE);
                            fanLayout.setVisibility(View.VISIBLE);
                            fanLayout.removeAllViews();

                            int len = array.length();
                            if (len > 4) {
                                fanMoreLayout.setVisibility(View.VISIBLE);
                                fanMoreLayout.removeAllViews();
                            }
                            for (int i = 0; i < len; i++) {
                                if (i < 4) {
                                    addFanTag((String) array.get(i));
                                } else if (i < 8) {
                                    addFanMore((String) array.get(i));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                } else {
                    ToastUtil.show(activity, R.drawable.tips_error, "没有找到！");
                }
            }
        });
    }

    /**
     * Stops and recycles the animated drawable and recycles the still bitmap, then clears both
     * fields so that neither is recycled twice.
     */
    private void releaseGif() {
        if (gifDrawable != null) {
            gifDrawable.stop();
            gifDrawable.recycle();
        }
        gifDrawable = null;
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
    }

    /**
     * 显示GIF图片
     */
    private void showGif(byte[] data) {
        if (gifImageView == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            gifImageView = new GifImageView(activity);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            gifImageView.setLayoutParams(params);
            gifContainer.addView(gifImageView, 0);
        }

        if (leftGifImage == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            leftGifImage = new ImageView(activity);
            params.gravity = Gravity.LEFT | Gravity.TOP;
            leftGifImage.setLayoutParams(params);
            leftGifImage.setImageResource(R.drawable.cidian_left_gif);
            gifContainer.addView(leftGifImage, 1);
        }

        releaseGif();
        Movie movie = Movie.decodeByteArray(data, 0, data.length);
        gifImageView.setVisibility(View.VISIBLE);
        leftGifImage.setVisibility(View.VISIBLE);
        if (movie != null) {
            try {
                // If GifDrawable throws, gifDrawable stays null after releaseGif and the view is
                // given no image.
                gifDrawable = new GifDrawable(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
            gifImageView.setImageDrawable(gifDrawable);
        } else {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            gifImageView.setImageBitmap(bitmap);
        }
    }

    /**
     * 大字典界面显示
     */
    private void showCharResult() {
        // Draws the text part of a character result from wordJson: a pinyin row, stroke and
        // radical lines, and the joined explanations. A null wordJson reports not found.
        if (wordJson != null) {
            hideResultViews();

            pinyin = wordJson.optString("pinyin");
            String bihua = wordJson.optString("bihua");
            String bushou = wordJson.optString("bushou");

            if (StringUtils.isNotEmpty(pinyin)) {
                pinyinLayout.setVisibility(View.VISIBLE);

                TextView titleTxt = new TextView(activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                titleTxt.setText("拼音：");
                titleTxt.setTextSize(16);
                Resources resources = getBaseContext().getResources();
                ColorStateList csl = resources.getColorStateList(R.color.cidian_txt);
                if (csl != null) {
                    titleTxt.setTextColor(csl);
                }
                titleTxt.getPaint().setFakeBoldText(true);

                pinyinLayout.addView(titleTxt, params);

                // Split on commas, so "hǎo,hào" becomes two readings, each with a text view and a
                // sound button tagged 0 and 1.
                pinyinParts = pinyin.split(",");
                for (int i = 0; i < pinyinParts.length; i++) {
                    // No more than 4 readings get a view; further parts stay in pinyinParts but
                    // have no button.
                    if (i >= 4) {
                        break;
                    }

                    // 拼音
                    TextView textView = new TextView(activity);
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 0, 0);
                    textView.setText(pinyinParts[i]);
                    textView.setTextSize(18);
                    textView.setTextColor(resources.getColorStateList(R.color.cidian_txt));
                    textView.getPaint().setFakeBoldText(true);
                    pinyinLayout.addView(textView, params);

                    // 发音按钮
                    ImageView imageView = new ImageView(activity);
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(10, 10, 50, 0);
                    imageView.setImageResource(R.drawable.btn_sound);
                    imageView.setOnClickListener(pinyinSoundListener);
                    imageView.setTag(i);
                    pinyinLayout.addView(imageView, params);
                }
            }

            if (StringUtils.isNotEmpty(bihua)) {
                bihuaView.setVisibility(View.VISIBLE);
                bihuaView.setText("笔画：" + bihua);
            }
            if (StringUtils.isNotEmpty(bushou)) {
                bushouView.setVisibility(View.VISIBLE);
                bushouView.setText("部首：" + bushou);
            }

            try {
                JSONArray explanations = wordJson.optJSONArray("jijie");
                if (explanations != null) {
                    int len = explanations.length();
                    String jijie = "";
                    // Explanations are joined with "<br>" and rendered as HTML, so ["a", "b"]
                    // becomes "a<br>b" on two lines in exampleView.
                    for (int i = 0; i < len; i++) {
                        if (i == 0) {
                            jijie = (String) explanations.get(0);
                        } else {
                            jijie = jijie + "<br>" + explanations.get(i);
                        }
                    }

                    if (StringUtils.isNotEmpty(jijie)) {
                        exampleView.setVisibility(View.VISIBLE);
                        exampleView.setText(Html.fromHtml(jijie));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            ToastUtil.show(activity, R.drawable.tips_error, "没有找到！");
        }
    }

    /**
     * Adds one underlined, clickable synonym to the main row; the tag holds the word, and a tap
     * copies it into the input box and searches it, replacing the current results.
     */
    private void addJingyi(String jingyiWord) {
        TextView jingyiTxt;

        jingyiTxt = new TextView(this);
        jingyiTxt.setText(jingyiWord);
        jingyiTxt.setClickable(true);
        jingyiTxt.setTag(jingyiWord);
        jingyiTxt.setTextColor(getResources().getColor(R.color.text_main_color_blue));
        jingyiTxt.setTextSize(15);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 30, 0);
        jingyiTxt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        jingyiTxt.getPaint().setAntiAlias(true);//抗锯齿
        jingyiTxt.getPaint().setFakeBoldText(true);

        jingyiLayout.addView(jingyiTxt, params);

        Logger.info(tag, jingyiWord + String.valueOf(jingyiTxt.getLeft()));
        jingyiTxt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentWord = String.valueOf(v.getTag());
                contentEdit.setText(currentWord);
                search();
            }
        });
    }

    /**
     * Same as addJingyi, but for synonyms that go past the main row's limit; they land in the
     * overflow row.
     */
    private void addJingyiMore(String jingyiWord) {
        TextView jingyiTxt;

        jingyiTxt = new TextView(this);
        jingyiTxt.setText(jingyiWord);
        jingyiTxt.setClickable(true);
        jingyiTxt.setTag(jingyiWord);
        jingyiTxt.setTextColor(getResources().getColor(R.color.text_main_color_blue));
        jingyiTxt.setTextSize(15);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 30, 0);
        jingyiTxt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        jingyiTxt.getPaint().setAntiAlias(true);//抗锯齿
        jingyiTxt.getPaint().setFakeBoldText(true);

        jingyiMoreLayout.addView(jingyiTxt, params);

        Logger.info(tag, jingyiWord + String.valueOf(jingyiTxt.getLeft()));
        jingyiTxt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentWord = String.valueOf(v.getTag());
                contentEdit.setText(currentWord);
                search();
            }
        });
    }

    /**
     * Adds one underlined, clickable antonym to the main row; a tap searches the word stored in
     * its tag.
     */
    private void addFanTag(String fanWord) {
        TextView fanTxt;

        fanTxt = new TextView(this);
        fanTxt.setText(fanWord);
        fanTxt.setClickable(true);
        fanTxt.setTag(fanWord);
        fanTxt.setTextColor(getResources().getColor(R.color.text_main_color_blue));
        fanTxt.setTextSize(15);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 30, 0);
        fanTxt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        fanTxt.getPaint().setAntiAlias(true);//抗锯齿
        fanTxt.getPaint().setFakeBoldText(true);

        fanLayout.addView(fanTxt, params);

        Logger.info(tag, fanWord + String.valueOf(fanTxt.getLeft()));
        fanTxt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentWord = String.valueOf(v.getTag());
                contentEdit.setText(currentWord);
                search();
            }
        });
    }

    /**
     * Same as addFanTag, for antonyms that go past the main row's limit.
     */
    private void addFanMore(String fanWord) {
        TextView fanTxt;

        fanTxt = new TextView(this);
        fanTxt.setText(fanWord);
        fanTxt.setClickable(true);
        fanTxt.setTag(fanWord);
        fanTxt.setTextColor(getResources().getColor(R.color.text_main_color_blue));
        fanTxt.setTextSize(15);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 30, 0);
        fanTxt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        fanTxt.getPaint().setAntiAlias(true);//抗锯齿
        fanTxt.getPaint().setFakeBoldText(true);

        fanMoreLayout.addView(fanTxt, params);

        Logger.info(tag, fanWord + String.valueOf(fanTxt.getLeft()));
        fanTxt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentWord = String.valueOf(v.getTag());
                contentEdit.setText(currentWord);
                search();
            }
        });
    }


    // ############################################
    // BaseActivity

    @Override
    protected void initWindow() {
        setContentView(R.layout.tool_chinese_cidian_activity);
    }


    /**
     * Only the initial book_word is saved, so a recreated screen repeats the initial lookup and
     * not the latest search.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("book_word", bookWord);
    }


    /**
     * Saved state wins over the launching intent, so a recreated screen keeps the word it was
     * first opened with.
     */
    @Override
    protected void initArgs(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            bookWord = savedInstanceState.getString("book_word");
        } else {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                bookWord = bundle.getString("book_word");
            }
        }
    }

    @Override
    protected void initView() {
        // Created here because the voice dialog clears this map and appendResult fills it.
        resultMap = new LinkedHashMap<String, String>();
    }


    /**
     * Shows the voice button and sets the title, then creates the speech utility with the app id
     * before any recognizer or synthesizer can be made. If a book_word was passed in, it is put
     * into the box and searched.
     */
    @Override
    protected void initPresenter() {
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setImageResource(R.drawable.title_btn_voice);
        titleView.setText("超级大辞典");

        // 初始化SpeechUtility对象，通过本应用申请的appid接入讯飞开放平台，获取移动能力的SDK服务
        speechUtility = SpeechUtility.createUtility(activity.getApplicationContext(), "appid=YOUR_IFLYTEK_APP_ID");

        if (StringUtils.isNotEmpty(bookWord)) {
            currentWord = bookWord;
            contentEdit.setText(currentWord);
            search();
        }
    }

    /**
     * Binds every view field by id; initPresenter and initData use these fields, so this must run
     * before them.
     */
    @Override
    protected void initListener() {
        backButton = (ImageView) findViewById(R.id.head_left);
        titleView = (TextView) findViewById(R.id.head_title);
        rightButton = (ImageView) findViewById(R.id.head_right);

        contentEdit = (EditText) findViewById(R.id.contentEdit);
        confirmButton = (ImageButton) findViewById(R.id.confirmButton);

        voiceImage = (ImageView) findViewById(R.id.voiceImageView);

        exampleView = (TextView) findViewById(R.id.exampleText);
        bishunView = (TextView) findViewById(R.id.bishunText);
        bushouView = (TextView) findViewById(R.id.bushouText);
        bihuaView = (TextView) findViewById(R.id.bihuaText);
        jiegouView = (TextView) findViewById(R.id.jiegouText);
        jingyiView = (TextView) findViewById(R.id.jingyiText);
        fanView = (TextView) findViewById(R.id.fanText);
        explainView = (TextView) findViewById(R.id.contentText);
        sourceView = (TextView) findViewById(R.id.comefromText);
        contentLayout = (ViewGroup) findViewById(R.id.contentView);
        bgImageView = (ImageView) findViewById(R.id.bgImageView);

        jingyiLayout = (ViewGroup) findViewById(R.id.jingyiLinearLayout);
        fanLayout = (ViewGroup) findViewById(R.id.fanLinearLayout);

        jingyiMoreLayout = (ViewGroup) findViewById(R.id.jingyiLinearLayout1);
        fanMoreLayout = (ViewGroup) findViewById(R.id.fanLinearLayout1);

        pinyinLayout = (ViewGroup) findViewById(R.id.pinyinView);

        gifContainer = (ViewGroup) findViewById(R.id.gifView);
    }

    /**
     * Routes the three buttons to onClick and the input box's editor actions to onEditorAction.
     */
    @Override
    protected void initData() {
        backButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        contentEdit.setOnEditorActionListener(this);
    }

    /**
     * The keyboard's search key, or a hardware Enter, searches the trimmed input; returning true
     * consumes the event, and any other action is left to the default handling.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            hideKeyboard();
            currentWord = contentEdit.getText().toString().trim();
            search();
            return true;
        }
        return false;
    }

    /**
     * The drawable must be set before getDrawable is cast, because the animation is taken from the
     * resource just set.
     */
    private void startVoiceAnimation() {
        voiceImage.setVisibility(View.VISIBLE);
        // 为ImageView设置动画资源
        voiceImage.setImageResource(R.drawable.voice_anim);

        // 将AnimationDrawable实例赋给voiceAnimation
        voiceAnimation = (AnimationDrawable) voiceImage.getDrawable();
        // 开始播放
        voiceAnimation.start();
    }

    /**
     * The instanceof check keeps this from failing when the animation never started, for example
     * on an error before speech began.
     */
    private void stopVoiceAnimation() {
        voiceImage.setVisibility(View.GONE);
        // 停止动画
        try {
            if (voiceImage.getDrawable() instanceof AnimationDrawable) {
                voiceAnimation = (AnimationDrawable) voiceImage.getDrawable();
                voiceAnimation.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the permissions that getDeniedPermissions still reports as denied are requested; when
     * it returns null or an empty list, no prompt appears.
     */
    private void requestPermissions(String... permissions) {
        if (permissions == null) {
            return;
        }
        List<String> needRequest = getDeniedPermissions(permissions);
        if (needRequest != null && needRequest.size() > 0) {// 字符串集合转数组
            String[] request = needRequest.toArray(new String[needRequest.size()]);
            ActivityCompat.requestPermissions(activity, request, REQUEST_CODE_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // permissionGranted becomes the negation of allGranted, so it stays true while any
            // permission is denied and startVoiceInput asks again on the next tap.
            permissionGranted = !allGranted(grantResults);
        }
    }


}
