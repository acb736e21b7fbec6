/*
 * Turns a set of per-line dub recordings into an uploaded MP3 inside a background IntentService.
 * An intent with action "audio_action_compose_encode" runs five steps in order over files in one
 * directory. First the numbered WAV clips are placed into record_joint.pcm at each line's start
 * time, and bg.mp3, if present, is decoded to bg.pcm. The two PCM files are then mixed into
 * record_compose_bg.pcm, which is encoded to record_compose_bg.mp3; if no line's weight is below
 * 3.9, that MP3 is posted and its returned URL is reported with the scores. Each step reads the
 * file the previous one wrote, and a shared stopped flag, set by onDestroy or by a cmd 2
 * broadcast, is checked between steps and inside the encode loop.
 */
package com.brimera.MicroClassPhone.dub.audio.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;

import com.brimera.MicroClassPhone.dubbing.DownloadedVideoDao;
import com.brimera.MicroClassPhone.dubbing.UserDraftDao;
import com.brimera.MicroClassPhone.dub.DubConstants;
import com.brimera.MicroClassPhone.dub.audio.codec.AudioDecoder;
import com.brimera.MicroClassPhone.dub.audio.util.AudioUtils;
import com.brimera.MicroClassPhone.dub.subtitle.SubtitleLine;
import com.brimera.MicroClassPhone.main.ApiPaths;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.base.PreferenceHelper;
import com.jiangdg.lametomp3.LameMp3;
import com.net.http.RequestConfig;
import com.util.DateUtils;
import com.util.FileUtils;
import com.util.StringUtils;
import com.util.crypto.DigestUtils;
import com.util.log.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 录音后续处理
 */
public class AudioTaskService extends IntentService {
    /**
     * Log tag for every message the service writes.
     */
    private static final String TAG = "AudioTaskService";
    /**
     * Used in both directions: the service listens on it for cmd 2, and broadcasts cmd 4 when a
     * step fails and cmd 1 once encoding succeeds.
     */
    public static final String ACTION_AUDIO_TASK_UPDATE = "com.audioTaskUpdate";
    /**
     * Created in onCreate and unregistered and cleared in onDestroy, so it is registered only for
     * the service's lifetime.
     */
    private CommandReceiver commandReceiver;
    /**
     * Set by onDestroy or by a cmd 2 broadcast; once true, the pipeline returns before its next
     * step and the MP3 encoder leaves its read loop without flushing. Nothing resets it, so it
     * holds for the rest of this service instance.
     */
    private boolean stopped = false;

    /**
     * The string names the worker thread IntentService runs onHandleIntent on, so every step runs
     * off the main thread and intents are handled one at a time.
     */
    public AudioTaskService() {
        super("AudioTaskService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver must exist before registerUpdateReceiver runs, since that method registers
        // nothing when it is null.
        commandReceiver = new CommandReceiver();
        registerUpdateReceiver();
    }

    @Override
    public void onDestroy() {
        // Raising the flag first lets a pipeline still running on the worker thread stop at its
        // next check.
        stopped = true;
        if (commandReceiver != null) {
            unregisterReceiver(commandReceiver);
        }
        commandReceiver = null;
        Logger.info(TAG, "AudioTaskService onDestroy");
        super.onDestroy();
    }

    /**
     * Its own cmd 1 and cmd 4 broadcasts on this action also reach the receiver but are ignored,
     * since it acts only on cmd 2.
     */
    private void registerUpdateReceiver() {
        if (commandReceiver != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_AUDIO_TASK_UPDATE);
            registerReceiver(commandReceiver, filter);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without an action are dropped; an unknown action falls to default and only logs
        // and stops.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        switch (action) {
            case "audio_action_compose_encode":
                // bookID, chapterID and videoID are used only in the upload; videoIDPath is the
                // directory holding every input and output file of the steps below.
                String bookId = intent.getStringExtra("bookID");
                final String chapterId = intent.getStringExtra("chapterID");
                final String videoId = intent.getStringExtra("videoID"); //sectionId
                final String videoIDPath = intent.getStringExtra("videoIDPath");
                int videoDuration = intent.getIntExtra("duration", 0);
                // Each entry's list index matches its clip file name, and its weight feeds the
                // threshold check, the score and the summary.
                List<SubtitleLine> srts = (List<SubtitleLine>) intent.getSerializableExtra("srts");
                // A missing subtitle list or a zero duration ends the intent at once, with no
                // broadcast and before the closing log and stopSelf.
                if (srts == null || videoDuration == 0) {
                    return;
                }
                //1.joint record
                if (stopped) {return;}
                // Step 1 reads i.wav for each line index i and writes record_joint.pcm; every
                // failing step below sends the same cmd 4, so a listener can't tell which step
                // failed.
                if (!joinRecordings(srts, videoIDPath, videoDuration)) {
                    Logger.error(TAG, "1.拼接失败");
                    Intent cmd = new Intent();
                    cmd.setAction(ACTION_AUDIO_TASK_UPDATE);
                    cmd.putExtra("cmd", 4); //拼接失败
                    sendBroadcast(cmd);
                    return;
                }
                //2. background
                if (stopped) {return;}
                // Step 2 returns true when there is no bg.mp3, so a video without background audio
                // still goes on.
                if (!decodeBackground(videoIDPath)) {
                    Logger.error(TAG, "2.背景失败");
                    Intent cmd = new Intent();
                    cmd.setAction(ACTION_AUDIO_TASK_UPDATE);
                    cmd.putExtra("cmd", 4); //背景失败
                    sendBroadcast(cmd);
                    return;
                }
                //3.compose background and record
                if (stopped) {return;}
                // Step 3 writes record_compose_bg.pcm, either mixed with bg.pcm or as a plain copy
                // of the joined recording.
                if (!composeBackgroundAndRecord(videoIDPath)) {
                    Logger.error(TAG, "3.合成失败");
                    Intent cmd = new Intent();
                    cmd.setAction(ACTION_AUDIO_TASK_UPDATE);
                    cmd.putExtra("cmd", 4); //合成失败
                    sendBroadcast(cmd);
                    return;
                }
                //4. encode
                if (stopped) {return;}
                // Step 4 returns false both on error and when stopped mid-encode, and either case
                // broadcasts cmd 4 here.
                if (!encodeToMp3(videoIDPath)) {
                    Logger.error(TAG, "4.转码失败");
                    Intent cmd = new Intent();
                    cmd.setAction(ACTION_AUDIO_TASK_UPDATE);
                    cmd.putExtra("cmd", 4); //转码失败
                    sendBroadcast(cmd);
                    return;
                }
                //5. upload
                if (!stopped) {
                    // cmd 1 is sent as soon as encoding finishes, before and regardless of the
                    // upload below, which reports nothing back.
                    Intent cmd = new Intent();
                    cmd.setAction(ACTION_AUDIO_TASK_UPDATE);
                    cmd.putExtra("cmd", 1);
                    sendBroadcast(cmd);
                    //start upload
                    if (isAllScoreAboveThreshold(srts)) {
                        // Only the MP3 from step 4 is uploaded, and only when
                        // MyApplication.initialized is true and that file exists.
                        String encodeBgPath = videoIDPath + File.separator + "record_compose_bg.mp3";
                        if (MyApplication.initialized && new File(encodeBgPath).exists()) {
                            String userId = PreferenceHelper.getInstance().getString("uid");
                            String mobile = PreferenceHelper.getInstance().getString("username");
                            // The user id, an underscore and a compact timestamp; with ".mp3"
                            // added it is both the upload's filename and the local copy's name.
                            String recordFileName = userId + "_" + DateUtils.formatCompact(new Date());

                            // A null or empty URL means the file upload failed, which skips the
                            // local copy, the info post and the database update.
                            String recordUrl = uploadAudioFile(recordFileName, encodeBgPath);
                            if (StringUtils.isNotEmpty(recordUrl)) {
                                //cache to file
                                File tmpFile = new File(encodeBgPath);
                                // Keeps the uploaded take under its own name, since
                                // record_compose_bg.mp3 is rewritten by the next run in this
                                // directory.
                                FileUtils.copyFile(tmpFile, new File(videoIDPath + File.separator + recordFileName + ".mp3"));
                                // Score is the sum of the line weights and summary the same
                                // weights joined by "|": weights 4, 4.5 and 5 send 13.5 and
                                // "4|4.5|5", as the weights print.
                                float score = sumScores(srts);
                                String summary = joinSrtIds(srts);
                                String formatTime = DateUtils.formatDateTime(new Date());
                                // pkey is a digest of bookId, the same time string sent as "time",
                                // and the stored "sign" value, so the time parameter must be the
                                // one hashed here.
                                String pkey = DigestUtils.digest(bookId + formatTime + PreferenceHelper.getInstance().getString("sign"));
                                // The request config is built from a fresh random long; its
                                // appVersion, appKey and random fields go into the form below.
                                RequestConfig rc = MyApplication.getAppInfo(String.valueOf(new Random().nextLong()));
                                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                                nvps.add(new BasicNameValuePair("pkey", pkey));
                                nvps.add(new BasicNameValuePair("time", formatTime));
                                nvps.add(new BasicNameValuePair("appVersion", rc.appVersion));
                                nvps.add(new BasicNameValuePair("appkey", rc.appKey));
                                nvps.add(new BasicNameValuePair("random", rc.random));
                                nvps.add(new BasicNameValuePair("score", String.valueOf(score)));
                                nvps.add(new BasicNameValuePair("record_url", recordUrl));
                                nvps.add(new BasicNameValuePair("summary", summary));
                                nvps.add(new BasicNameValuePair("userid", userId));
                                nvps.add(new BasicNameValuePair("mobile", mobile));
                                nvps.add(new BasicNameValuePair("bookid", bookId));
                                nvps.add(new BasicNameValuePair("chatperid", chapterId));
                                nvps.add(new BasicNameValuePair("sectionid", videoId));
                                // Only a "200" code from the info post marks the video complete
                                // and deletes the user's draft for this section.
                                if (uploadAudioInfo(nvps)) {
                                    Logger.info(TAG, "提交音频成功，更新数据库");
                                    DownloadedVideoDao.updateCompleteTag(bookId, chapterId, videoId, 1);
                                    UserDraftDao.deleteDraft(userId, bookId, chapterId, videoId);
                                }
                            }
                        }
                    }
                }
            // The compose case has no break, so it falls through here and both paths reach the log
            // and stopSelf.
            default:
                break;
        }
        Logger.info(TAG, "音频处理服务已完成并停止");
        // Ends the service once this intent is handled, which runs onDestroy and sets stopped.
        stopSelf();
    }

    /**
     * 用 "|" 拼接每句的 weight
     */
    private String joinSrtIds(List<SubtitleLine> srt) {
        // Builds the "summary" value: weights in list order, joined by "|" with none before the
        // first; null lines add nothing.
        String ids = "";
        for (int index = 0; index < srt.size(); index++) {
            SubtitleLine subtitleLine = srt.get(index);
            if (subtitleLine != null) {
                if (index == 0) {
                    ids += String.valueOf(subtitleLine.weight);
                } else {
                    ids += "|" + String.valueOf(subtitleLine.weight);
                }
            }
        }
        return ids;
    }

    /**
     * Adds the weight of every non-null line; an empty list gives 0.
     */
    private float sumScores(List<SubtitleLine> srt) {
        float score = 0.0f;
        for (int i = 0; i < srt.size(); i++) {
            SubtitleLine subtitleLine = srt.get(i);
            if (subtitleLine != null) {
                score += subtitleLine.weight;
            }
        }
        return score;
    }

    /**
     * True only when no non-null line has a weight below 3.9: weights 4.0 and 3.8 give false,
     * while an empty or all-null list gives true. This gates the whole upload.
     */
    private boolean isAllScoreAboveThreshold(List<SubtitleLine> srt) {
        for (int i = 0; i < srt.size(); i++) {
            SubtitleLine subtitleLine = srt.get(i);
            if (subtitleLine != null) {
                if (subtitleLine.weight < 3.9F) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 转码
     * @param recordPath 文件目录
     */
    private boolean encodeToMp3(String recordPath) {
        Logger.info(TAG, "开始编码音频");
        // Reads the composed PCM from step 3 and writes the MP3 beside it; a missing PCM fails at
        // once.
        String pcmFilePath = recordPath + File.separator + "record_compose_bg.pcm";
        if (!new File(pcmFilePath).exists()) {
            return false;
        }
        boolean success = false;
        String mp3FilePath = recordPath + File.separator + "record_compose_bg.mp3";
        File mp3File = new File(mp3FilePath);
        // Any earlier MP3 is removed so the output holds only this run's frames.
        if (mp3File.exists()) {
            mp3File.delete();
        }

        File pcmFile = new File(pcmFilePath);
        if (pcmFile.exists() && pcmFile.isFile()) {
            FileOutputStream fos = null;
            try {
                mp3File.createNewFile();
                fos = new FileOutputStream(mp3File);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            int sampleRate = DubConstants.SAMPLE_RATE;
            // Passes DubConstants.SAMPLE_RATE as both input and output rate along with the other
            // fixed settings; this lameInit is paired with the lameClose in the finally block.
            LameMp3.lameInit(sampleRate, 2, sampleRate, 16, 7);
            FileInputStream inputStream = null;
            int bufferSize = 1024;
            int count = 0;
            byte[] buffer = new byte[bufferSize];
            byte[] mp3Buffer = new byte[bufferSize];
            try {
                inputStream = new FileInputStream(pcmFile);
                // Each read of up to 1024 bytes is converted with AudioUtils.toShortArray using
                // the actual count, so a short last read converts only the bytes read.
                while ((count = inputStream.read(buffer)) > 0) {
                    if (stopped) {break;}
                    short[] bufferShort = AudioUtils.toShortArray(buffer, count);
                    // The same samples are given as both left and right input, and each chunk's
                    // encoded bytes go into the 1024-byte mp3Buffer; only a positive count is
                    // written.
                    int mp3count = LameMp3.lameEncode(bufferShort, bufferShort,
                            bufferShort.length, mp3Buffer);
                    if (mp3count > 0) {
                        fos.write(mp3Buffer, 0, mp3count);
                    }
                }
                // A stop mid-file skips the flush and leaves success false, so a partial MP3 is
                // never treated as finished.
                if (!stopped) {
                    // The encoder holds the last frames until flushed.
                    int mp3count = LameMp3.lameFlush(mp3Buffer);
                    if (mp3count > 0) {
                        fos.write(mp3Buffer, 0, mp3count);
                    }
                    success = true;
                    Logger.info(TAG, "lame编码成功");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs on success, failure and stop alike, after both streams are closed.
                LameMp3.lameClose();
            }
        }

        return success;
    }

    /**
     * join record
     */
    private boolean joinRecordings(List<SubtitleLine> sentences, String recordPath, int videoDuration) {
        Logger.info(TAG, "开始拼接录音");
        // An empty list or a duration below 1 fails step 1.
        if (sentences == null || sentences.size() < 1 || videoDuration < 1) {
            return false;
        }
        RandomAccessFile raf = null;
        String filePath = recordPath + File.separator + "record_joint.pcm";
        File rafFile = new File(filePath);
        if (rafFile.exists()) {
            rafFile.delete();
        }
        int sampleRate = DubConstants.SAMPLE_RATE;
        try {
            raf = new RandomAccessFile(filePath, "rw");
            // Sizes the output to videoDuration times 32000 bytes before any clip is written, so
            // the seeks below land inside a file of full length whatever order the clips come in.
            raf.setLength(videoDuration * 32000);
            // Clip i.wav belongs to list index i, so the list must keep the order the clips were
            // recorded in; a null line or missing file leaves its span unwritten without failing
            // the step.
            for (int i = 0; i < sentences.size(); i++) {
                SubtitleLine item = sentences.get(i);
                if (item != null) {
                    String fileRecord = recordPath + File.separator + i + ".wav";
                    if (new File(fileRecord).exists()) {
                        RandomAccessFile rafRecord = new RandomAccessFile(fileRecord, "rw");
                        // skip the wav header
                        rafRecord.seek(44L);
                        //seek pos
                        raf.seek(AudioUtils.getByteOffset(item.beginTime / 1000, sampleRate, 1, 16));
                        // Each clip lands at the offset AudioUtils.getByteOffset computes from
                        // beginTime divided by 1000, the sample rate, 1 and 16; a later clip
                        // overwrites any overlap with an earlier one.
                        AudioUtils.copyData(rafRecord, raf, (int) rafRecord.length());
                        try {
                            rafRecord.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Logger.error(TAG, "没有找到第" + i + "个拼接的录音文件");
                    }
                }
            }
            // Success needs no clip at all: a list whose files are all missing still returns true
            // with only the sized file.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * compose background and record
     */
    private boolean composeBackgroundAndRecord(String recordPath) {
        Logger.info(TAG, "开始合成背景和录音");
        // All three paths live in recordPath, the same directory the other steps use.
        String encodeFilePath = recordPath + File.separator + "record_compose_bg.pcm";
        String recordFilePath = recordPath + File.separator + "record_joint.pcm";
        String bgFilePath = recordPath + File.separator + "bg.pcm";

        if (!new File(recordFilePath).exists()) {
            return false;
        }

        // Without bg.pcm the joined recording is copied unchanged as the composed file and true is
        // returned.
        if (!new File(bgFilePath).exists()) {
            File encodeFile = new File(recordFilePath);
            FileUtils.copyFile(encodeFile, new File(encodeFilePath));
        } else {
            File encodeFile = new File(encodeFilePath);
            if (encodeFile.exists()) {
                encodeFile.delete();
            }
            // With a background, any old output is removed and the result is whatever
            // AudioUtils.mixPcm reports for mixing the recording with bg.pcm.
            return AudioUtils.mixPcm(recordFilePath, bgFilePath, encodeFilePath);
        }
        return true;
    }

    /**
     * decode background to raw pcm
     */
    private boolean decodeBackground(String recordPath) {
        Logger.info(TAG, "开始解码背景");
        //////////////////////////////// Mp3 Decode ////////////////////////////////
        // mp3 file name
        String fileName = recordPath + File.separator + "bg.mp3";
        // No background MP3 counts as success, so step 3 then uses the recording alone.
        if (!new File(fileName).exists()) {
            return true;
        }

        // output pcm file name
        String recordName = recordPath + File.separator + "bg.pcm";
        File pcm = new File(recordName);
        if (pcm.exists()) {
            pcm.delete();
        }

        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(fileName);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "设置解码音频文件路径错误");
            return false;
        }
        // Only track 0 is read; its format supplies sample rate, channel count, duration and MIME
        // type, with the fallbacks below for missing keys.
        MediaFormat mediaFormat = extractor.getTrackFormat(0);

        // sample rate
        int sampleRate;
        if (mediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
            sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }
        else {
            sampleRate = DubConstants.SAMPLE_RATE;
        }
        // channel
        int channelCount;
        if (mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }
        else {
            channelCount = 1;
        }

        long duration = 0;
        if (mediaFormat.containsKey(MediaFormat.KEY_DURATION)) {
            duration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
        }

        String mime = "";
        if (mediaFormat.containsKey(MediaFormat.KEY_MIME)) {
            mime = mediaFormat.getString(MediaFormat.KEY_MIME);
        }
        Logger.info(TAG, "mime:" + mime);
        // A missing or non-audio MIME type fails the step, as does a file MediaExtractor can't
        // open.
        if (TextUtils.isEmpty(mime) || !mime.startsWith("audio/")) {
            Logger.error(TAG, "解码文件不是音频文件mime:" + mime);
            return false;
        }
        // audio/ffmpeg 改为 audio/mpeg
        if (mime.equals("audio/ffmpeg")) {
            mime = "audio/mpeg";
            mediaFormat.setString(MediaFormat.KEY_MIME, mime);
        }

        // The MIME type, rewritten from audio/ffmpeg to audio/mpeg above, picks the decoder, which
        // is configured with the track format and no surface, crypto or flags.
        MediaCodec codec = null;
        try {
            /**
             * 通过 MediaCodec.createDecoderByType 实例化对象
             * 解码器配置 codec.configure
             */
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(mediaFormat, null, null, 0);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // AudioDecoder.decode writes bg.pcm and its outcome is not checked, so the step reports
        // true once the decoder is configured; step 3 then looks only at whether bg.pcm exists.
        AudioDecoder.decode(extractor, codec, recordName, sampleRate, channelCount, 0, duration);
        return true;
    }

    //post data to server about audio information
    private boolean uploadAudioInfo(List<NameValuePair> nvps) {
        Logger.error(TAG, "开始提交音频");
        // Posts the fields URL-encoded to /dub/adduser; only a non-empty JSON body whose "code" is
        // "200" counts as success, and any exception or other reply gives false.
        String url = ApiPaths.getBaseUrl() + "/dub/adduser";

        try {
            UrlEncodedFormEntity uefEntity = new UrlEncodedFormEntity(nvps);
            HttpPost httppost = new HttpPost(url);
            httppost.setEntity(uefEntity);
            // The response body is joined line by line into one string before it is parsed as
            // JSON.
            HttpResponse response = new DefaultHttpClient().execute(httppost);
            if (response != null) {
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                String line = "";
                String str = "";
                while ((line = in.readLine()) != null) {
                    str += line;
                }
                if (StringUtils.isNotEmpty(str)) {
                    JSONObject jsonObject = new JSONObject(str);
                    String code = jsonObject.optString("code");
                    if (code.equals("200")) {
                        Logger.info(TAG, "上传音频数据成功");
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    //post file
    private String uploadAudioFile(String fileName, String recordPath) {
        String result = null;
        // Sends the file as one multipart/form-data part named "file" to /dub/upload and returns
        // the "record_url" of a JSON reply whose "code" is "200", otherwise null.
        String url = ApiPaths.getBaseUrl() + "/dub/upload";
        DefaultHttpClient sslClient = new DefaultHttpClient();
        ClientConnectionManager ccm = sslClient.getConnectionManager();
        ccm.closeIdleConnections(20, TimeUnit.SECONDS);
        try {
            String end = "\r\n";
            String twoHyphens = "--";
            String boundary = "---------------------------239738083042818571953359096";
            URL uri = new URL(url);
            // Connects within 10 seconds and waits up to 25 seconds on reads; a timeout ends in
            // the catch and returns null.
            HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(25 * 1000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            // 设置边界
            conn.setRequestProperty("Content-Type", "multipart/form-data" + "; boundary=" + boundary);

            // The part header gives the passed name plus ".mp3" as filename, and the file bytes
            // then follow raw in reads of up to 1024 bytes.
            DataOutputStream output = new DataOutputStream(conn.getOutputStream());
            // name = file, filename=xxx.mp3
            String header = twoHyphens + boundary + end
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + ".mp3" + "\"" + end
                    + "Content-Type:application/octet-stream" + end + end;
            output.writeBytes(header);
            // file stream
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            int length = 0;
            FileInputStream fin = new FileInputStream(recordPath);
            while ((length = fin.read(buffer)) != -1) {
                Logger.info(TAG, "上传音频文件大小" + length);
                output.write(buffer, 0, length);
            }

            // Closes the body with a line break, two hyphens, the boundary and two more hyphens;
            // without it the server can't find the end of the part.
            byte[] end_data = (end + twoHyphens + boundary + twoHyphens + end).getBytes(); // the end of request
            output.write(end_data);
            output.flush();
            fin.close();
            // Asking for the response code completes the request, and only HTTP 200 is read
            // further.
            int code = conn.getResponseCode();
            Logger.info(TAG, "上传音频文件响应码:" + code);
            if (code == HttpURLConnection.HTTP_OK) {
                Logger.info(TAG, "上传音频文件成功");
                String res = "";
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line = "";
                while ((line = in.readLine()) != null) {
                    res += line;
                }
                // A 200 status is not enough: the JSON "code" must also be "200", or null is
                // returned.
                if (StringUtils.isNotEmpty(res)) {
                    JSONObject jsonObject = new JSONObject(res);
                    String replyCode = jsonObject.optString("code");
                    if (replyCode.equals("200")) {
                        result = jsonObject.optString("record_url");
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Inner class so it can set the outer service's stopped flag; it is registered in onCreate.
     */
    final class CommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            // Only cmd 2 acts; a missing extra reads as -1 and, like cmd 1 and cmd 4, is ignored.
            int command = intent.getIntExtra("cmd", -1);
            switch (command) {
                case 2: //stop command
                    stopped = true;
                    break;
            }
        }
    }
}
