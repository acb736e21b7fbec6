/*
 * Shows one book's chapters and videos in an expandable list, lets the user play, download or
 * delete them, and offers to resume the last studied video. The book comes from saved state or the
 * launching intent. The chapter tree is loaded from local DAOs, sometimes after a server refresh
 * that rewrites those tables, and is kept in the shared chapters list. The adapter, the click
 * handlers, the download receiver and the player intent all index that list by group and child
 * position. Paid videos either play a downloaded copy or fetch a URL and pass it to VodDownloader,
 * whose progress broadcasts update each VideoItem and trigger list refreshes through the handler.
 */
package com.brimera.MicroClassPhone.vod;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.data.download.Chapter;
import com.brimera.MicroClassPhone.data.download.ChapterDao;
import com.brimera.MicroClassPhone.data.download.DownloadDao;
import com.brimera.MicroClassPhone.data.download.VideoDao;
import com.brimera.MicroClassPhone.data.download.VideoItem;
import com.brimera.MicroClassPhone.database.StudyHistoryDao;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.brimera.MicroClassPhone.vod.chapter.ChapterListAdapter;
import com.brimera.MicroClassPhone.vod.download.VodDownloader;
import com.brimera.MicroClassPhone.vod.player.VideoPlayer;
import com.brimera.MicroClassPhone.vod.request.VideoListRequest;
import com.brimera.MicroClassPhone.vod.request.VideoUrlRequest;
import com.base.BaseActivity;
import com.base.PreferenceHelper;
import com.net.http.HttpCallback;
import com.net.http.HttpClient;
import com.net.http.RequestConfig;
import com.util.FileUtils;
import com.util.NetworkUtils;
import com.util.StorageUtils;
import com.util.StringUtils;
import com.util.log.Logger;
import com.util.prefs.AppPrefs;
import com.view.ToastUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 点播课程目录
 */
public class VODChapterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Message code the ChapterHandler reacts to; any other what value is ignored.
     */
    public static final int REFRESH_WHAT = 500;// 刷新课程目录

    private  ImageView headLeft, headRight;
    private TextView headTitle;
    private ExpandableListView chapterListView; //课程列表
    private Button bottomButton; //底部按钮

    /**
     * Video last tapped or picked by the bottom button; requestVideoUrl and downloadOrPlay both
     * act on it, so it must be set before either runs.
     */
    private VideoItem currentVideo;//当前点击的视频
    private ChapterListAdapter chapterAdapter; //点播列表adapter
    private DownloadReceiver downloadReceiver; // 下载访问下载进度
    private IntentFilter downloadFilter; //下载过滤器 用来接参
    private VodDownloader downloadManager; //下载课程管理类

    /**
     * When true, child taps toggle selection instead of playing, and the bottom button deletes the
     * selected videos.
     */
    private boolean deleteMode; // 删除课程
    /**
     * Set in onPause so the next onResume re-reads download states that may have changed while the
     * screen was hidden.
     */
    private boolean needRefresh;

    /**
     * Chapter and video position of the last study record, parsed from a "group|child" string; -1
     * means no record, which keeps the resume dialog from showing.
     */
    private int groupIndex = -1, childIndex = -1; //播放记录
    /**
     * Chapter tree shared by the adapter, the click handlers, the receiver and the player intent;
     * null until loaded and again after releaseResources.
     */
    private List<Chapter> chapters; //课程对象
    private Book book; //教材对象
    /**
     * Created with no looper argument while the activity is being constructed, so it posts to the
     * main thread; it holds the activity only weakly.
     */
    private final Handler handler = new ChapterHandler(VODChapterActivity.this); //刷新列表的handler



    @Override
    protected void initWindow() {
        setContentView(R.layout.vod_chapter_activity);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the book across recreation; initArgs reads it back before falling back to the
        // intent.
        outState.putSerializable("book",book);
    }

    @Override
    protected void initArgs(Bundle bundle) {
        Bundle extras;
        // A restored bundle wins over the intent extras; if neither holds a book, book stays null
        // and initPresenter leaves the screen.
        if(bundle != null){
            book = (Book) bundle.getSerializable("book");
        }else{
            extras = getIntent().getExtras();
            if (extras != null) {
                book = (Book) extras.getSerializable("book");
            }
        }
    }

    @Override
    protected void initView() {
        this.deleteMode = false;
        this.downloadManager = new VodDownloader(activity); //下载类初始化
    }

    @Override
    protected void initListener() {
        headLeft = (ImageView) findViewById(R.id.head_left);
        headRight = (ImageView) findViewById(R.id.head_right);
        headTitle = (TextView) findViewById(R.id.head_title);
        chapterListView = (ExpandableListView) findViewById(R.id.chapterListView);
        bottomButton = (Button) findViewById(R.id.bottomButton);
    }

    @Override
    protected void initData() {
        headLeft.setOnClickListener(this);
        headRight.setOnClickListener(this);
        bottomButton.setOnClickListener(this);
        // Child taps go to childClickListener, which decides between toggling selection, playing
        // and fetching a URL.
        chapterListView.setOnChildClickListener(childClickListener);
    }

    @Override
    protected void initPresenter() {
        // Nearly every later step reads the book id or trial flag, so without a book the screen is
        // closed at once.
        if(book == null) {
            onBackPressed();
            return;
        }
        headTitle.setText(book.getBookName());
        
        // Offline, only the locally stored tree is shown; the delete button setup, the bottom
        // button setup and the resume check below are skipped.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            // 加载课程目录
            loadChapters();
            // 刷新列表
            refreshChapterList();
        }else{
            // The server list is fetched only when AppPrefs reports this per-book key as due;
            // fetchChapterList reloads the local tree itself when it finishes, whether it succeeds
            // or fails.
            if (AppPrefs.needUpdate(1, "user_video_update" + book.getBookId())) //更新课程目录
                this.fetchChapterList();
            else {
                // 加载课程目录
                loadChapters();
                // 刷新列表
                refreshChapterList();
            }
    
            // A trial value of "n" marks a paid book; any other value takes the else branch and is
            // treated as a trial.
            if (book.getTrial().equals("n")) { //所有收费章节则显示
                headRight.setVisibility(View.VISIBLE);
                headRight.setImageResource(R.drawable.title_btn_delete);
                // The history string holds the chapter and video index separated by "|", so "2|5"
                // gives groupIndex 2 and childIndex 5.
                String lastPlay = StudyHistoryDao.getStudyHistory(book.getBookId());
                // 检查播放记录
                if (StringUtils.isNotEmpty(lastPlay)) {
                    String[] pos = lastPlay.split("\\|");
                    if (pos.length > 1) {
                        if (StringUtils.isNotEmpty(pos[0]))
                            groupIndex = Integer.parseInt(pos[0]);
                        if (StringUtils.isNotEmpty(pos[1]))
                            childIndex = Integer.parseInt(pos[1]);
                        // If fetchChapterList is still running, chapters may be null here and
                        // showResumeDialog returns at once; the fetch callbacks call it again
                        // after loading.
                        if (groupIndex >= 0 && childIndex >= 0)
                            showResumeDialog(); //续播对话框
                    }
                } else {
                    // With no history there is nothing to continue, so the button stays hidden
                    // until delete mode shows it.
                    bottomButton.setVisibility(View.GONE);
                }
            } else {//免费则隐藏删除按钮
                headRight.setVisibility(View.GONE);
                bottomButton.setText("免费试用");
            }
        }
    }

    /**
     * @Description: 加载课程列表
     */
    private void loadChapters() {
        // Replaces the chapters field with a fresh list read from the local tables for this book.
        chapters = ChapterDao.queryChapters(book.getBookId());
        if (chapters != null) {
            int num = chapters.size();
            for (int j = 0; j < num; j++) {
                Chapter chapter = chapters.get(j);
                if (chapter != null) {
                    List<VideoItem> videos = VideoDao.queryVideos(book.getBookId(), chapter.getChapterID());
                    if (videos != null) {
                        int ns = videos.size();
                        for (int s = 0; s < ns; s++) {
                            VideoItem vi = videos.get(s);
                            if (vi != null) {
                                // The chapter index j and video index s are stored in the download
                                // size and total size fields; requestVideoUrl reads them back as
                                // the group and child position for trial playback, so the third
                                // video of the second chapter holds 1 and 2.
                                vi.setDownloadSize(j);
                                vi.setTotalSize(s);
                                // Download info is loaded for each video, and the finished flag is
                                // set when a playback position is stored for it.
                                DownloadDao.loadDownloadInfo(vi);
                                vi.setFinished(DownloadDao.hasPosition(book.getBookId(),
                                        chapter.getChapterID(), vi.getVideoID()));
                            }
                        }
                        chapter.setVideos(videos);
                    }
                }
            }
        }
    }

    /**
     * @Description: 刷新视频播放状态
     */
    private void refreshVideoStates() {
        // Unlike loadChapters, this keeps the existing objects and only re-reads download info and
        // the finished flag, so the adapter can simply be notified.
        if (chapters != null) {
            int num = chapters.size();
            for (int j = 0; j < num; j++) {
                Chapter chapter = chapters.get(j);
                if (chapter != null) {
                    List<VideoItem> videos = chapter.getVideos();
                    if (videos != null) {
                        int ns = videos.size();
                        for (int s = 0; s < ns; s++) {
                            VideoItem vi = videos.get(s);
                            if (vi != null) {
                                DownloadDao.loadDownloadInfo(vi);
                                vi.setFinished(DownloadDao.hasPosition(book.getBookId(),chapter.getChapterID(), vi.getVideoID()));
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * @Description: 课程点击
     */
    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v,
                                    int groupPosition, int childPosition, long id) {
            // Group and child positions index straight into chapters and its video lists, so they
            // follow the order loadChapters produced.
            Chapter chapter = chapters.get(groupPosition);
            if (chapter != null) {
                List<VideoItem> videos = chapter.getVideos();
                if (videos != null && videos.size() > 0) {
                    currentVideo = videos.get(childPosition);
                    if (currentVideo != null) {
                        if (deleteMode) {//编辑模式下，选择删除
                            currentVideo.setSelected(!currentVideo.isSelected());
                            refreshChapterList();
                        } else {//正常模式下
                            // A trial book plays only group 0, children 0 and 1; for example
                            // position (0, 2) and any position in group 1 or later show the buy
                            // prompt.
                            if (book.getTrial().equals("y")) {//免费教程
                                if (groupPosition > 0) {//第二章
                                    ToastUtil.show(activity,R.drawable.tips_warning, "请购买");
                                } else {
                                    if (groupPosition == 0 && childPosition > 1) {//第一章第三节
                                        ToastUtil.show(activity,R.drawable.tips_warning, "请购买");
                                    } else {
                                        requestVideoUrl();
                                    }
                                }
                            } else {//收费
                                // Download tag 1 means a local copy exists, so it plays without a
                                // network call; any other tag fetches the URL first, and the reply
                                // goes to downloadOrPlay.
                                if (currentVideo.getDownloadTag() == 1)
                                playVideo(groupPosition, childPosition);
                                else
                                    requestVideoUrl();
                            }
                        }
                    }
                }
            }
            return false;
        }
    };

    /**
     * @Description: 获取下载的视频地址
     */
    private void requestVideoUrl() {
        // A random long, as a string, is passed to getAppInfo, so each request gets a fresh value
        // in its config.
        RequestConfig config =MyApplication.getAppInfo(String.valueOf(new Random().nextLong()));
        String uid = PreferenceHelper.getInstance().getString("uid");
        final VideoUrlRequest request = new VideoUrlRequest(config, book.getBookId(),uid,currentVideo.getChapterID(),
                                                            currentVideo.getVideoID());
        String url = request.buildRequestUrl();

        HttpClient.execute(url, tag, new HttpCallback() {

            @Override
            public void onFailure(okhttp3.Call call, Exception e) {
                // Cancelled calls end silently; only other failures show the network error toast.
                if (!call.isCanceled()) {
                    ToastUtil.show(activity,R.drawable.tips_error, "网络异常，请稍后重试");
                }
            }

            @Override
            public void onSuccess(String response) {
                String url = request.parseVideoUrl(response);
                // The URL is applied to whatever currentVideo holds when the reply arrives.
                if(currentVideo != null && url != null && url.length() > 0){
                    currentVideo.setDownloadUrl(url);
                    
                    // Trial books play at once using the positions stored by loadChapters; paid
                    // books go through downloadOrPlay, which downloads rather than plays.
                    if(book != null && book.getTrial().equals("y") ){
                    	playVideo(currentVideo.getDownloadSize(), currentVideo.getTotalSize());
                    }else{
                    	downloadOrPlay();
                    }
                } else {
                    // A null or empty URL means the video has no source yet.
                    ToastUtil.show(activity,R.drawable.tips_error, "暂未开通，稍等几天");
                }
            }

        });
    }

    /**
     * @Description: 请求服务器视频
     */
    private void fetchChapterList() {
        // The loading indicator is hidden on success and on failure, but in onFailure only when
        // the call was not cancelled.
        showLoading("正在获取课程目录...");
        RequestConfig config = MyApplication.getAppInfo(String.valueOf(new Random().nextLong()));
        final VideoListRequest request = new VideoListRequest(config, book.getBookId());
        // The string the request builds is what HttpClient.execute receives as its target.
        String postData = request.requestVideoList();
        HttpClient.execute(postData, tag, new HttpCallback() {

            @Override
            public void onFailure(okhttp3.Call call, Exception e) {
                if (!call.isCanceled()) {
                    hideLoading();

                    // 加载课程目录
                    loadChapters();
                    // 刷新列表
                    refreshChapterList();
                    if (groupIndex >= 0 && childIndex >= 0)
                        showResumeDialog(); //续播对话框
                }
            }

            @Override
            public void onSuccess(String response) {
                List<VideoItem> videoList = request.parseVideoList(response);
                // Only a non-empty list replaces local data; a null or empty result keeps the old
                // rows and leaves the update key unmarked, so the next visit fetches again.
                if (videoList != null && videoList.size() > 0) {
                    /** 清空已经存在的视频 */
                    AppPrefs.markUpdated("user_video_update" + book.getBookId());
                    // Old chapters and videos of this book are deleted before the new items are
                    // saved, so the tables hold only the server list afterwards.
                    ChapterDao.deleteChaptersByBook(book.getBookId());
                    VideoDao.deleteVideosByBook(book.getBookId());

                    for (VideoItem item : videoList) {
                        if (item != null) {
                            // A chapter row is saved for every video item, passing its chapter id
                            // and file path, so a chapter with several videos is saved once per
                            // video.
                            ChapterDao.saveChapter(book.getBookId(),item.getChapterID(), item.getFilePath());
                            VideoDao.saveVideo(item);
                        }
                    }
                }
                // Whatever the reply, the tree is reloaded from the tables, which now hold either
                // the new list or the previous one.
                hideLoading();

                // 加载课程目录
                loadChapters();
                // 刷新列表
                refreshChapterList();
                if (groupIndex >= 0 && childIndex >= 0)
                    showResumeDialog(); //续播对话框
            }
        });

    }

    /**
     * @Description: 显示继续播放对话框
     */
    private void showResumeDialog() {
        // Each lookup is bounds-checked and null-checked because the saved indices may point past
        // a tree that changed since they were recorded.
        if (chapters == null || groupIndex >= chapters.size()) {
            return;
        }
        Chapter chapter = chapters.get(groupIndex);
        if (chapter == null) {
            return;
        }

        @SuppressWarnings("unchecked")
        List<VideoItem> videos = chapter.getVideos();
        if (videos == null) {
            return;
        }

        if (childIndex < videos.size()) {
            VideoItem vi = videos.get(childIndex);
            if (vi == null) {
                return;
            }
            // The dialog appears only if a playback position above 0 is stored for that video.
            int position = DownloadDao.getPosition(vi.getBookID(),vi.getChapterID(), vi.getVideoID());
            if (position > 0) {
                String  infoString = chapter.getChapterName() + " 》 " + vi.getVideoName();
                if (StringUtils.isNotEmpty(infoString)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("上次学到【" + infoString
                            + "】，是否继续播放?");
                    builder.setTitle("温馨提示");
                    builder.setPositiveButton("确定",
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,int which) {
                                    dialog.dismiss();
                                    if (groupIndex >= 0 && childIndex >= 0) {
                                        playVideo(groupIndex, childIndex);
                                    }

                                }
                            });

                    builder.setNegativeButton("取消",
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
            }

        }
    }

    /**
     * @Description: 播放视频
     */
    private void playVideo(int groupPosition, int childPosition) {
        Intent intent = new Intent(activity,VideoPlayer.class);
        Bundle bundle = new Bundle();
        // The player receives the whole tree plus the start position, so it uses the same indexes
        // as this list; the cast requires the stored list to be an ArrayList.
        bundle.putSerializable("chapters", (ArrayList<Chapter>) chapters);
        bundle.putInt("groupIndex", groupPosition);
        bundle.putInt("childIndex", childPosition);
        bundle.putString("bookID", book.getBookId());
        // The raw trial flag is passed under the isFree key.
        bundle.putString("isFree", book.getTrial());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /*
     * 按钮点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.head_left:
                onBackPressed();
                break;
            case R.id.head_right:
                // Each tap toggles delete mode, and the bottom button becomes visible in both
                // modes, labelled for deleting or for continuing.
                deleteMode = !deleteMode;
                bottomButton.setVisibility(View.VISIBLE);
                if (deleteMode) {
                    bottomButton.setText("点击删除");
                } else {
                    bottomButton.setText("继续学习");
                }
                // The adapter, once created, gets the mode through its isDownloadMode field before
                // the list is refreshed.
                if (chapterAdapter != null)
                    this.chapterAdapter.isDownloadMode = deleteMode;
                refreshChapterList();
                break;
            case R.id.bottomButton:
                // Paid books use the button to delete or to continue; trial books use it to start
                // the first video of the first chapter.
                if(!book.getTrial().equals("y")  ){
                    if (deleteMode) {
                        deleteDownloads();
                    } else {
                        // The history is read again here instead of reusing groupIndex and
                        // childIndex, and playback starts without the resume dialog.
                        String lastPlay = StudyHistoryDao.getStudyHistory(book.getBookId());
                        // 播放记录
                        if (StringUtils.isNotEmpty(lastPlay)) {
                            String[] pos = lastPlay.split("\\|");
                            if (pos.length > 1) {
                                if (StringUtils.isNotEmpty(pos[0]))
                                    groupIndex = Integer.parseInt(pos[0]);
                                if (StringUtils.isNotEmpty(pos[1]))
                                    childIndex = Integer.parseInt(pos[1]);

                                if (groupIndex >= 0 && childIndex >= 0)
                                    playVideo(groupIndex, childIndex);
                            }
                        }
                    }
                }else{
                    if(chapters != null && chapters.size() > 0){
                        Chapter chapter = chapters.get(0);
                        if(chapter != null){
                            @SuppressWarnings("unchecked")
                            List<VideoItem > videos =  chapter.getVideos();
                            if(videos != null && videos.size() > 0 ){
                                currentVideo = videos.get(0);
                                // Trial playback always fetches a URL first; requestVideoUrl then
                                // plays at the positions loadChapters stored, 0 and 0 here.
                                requestVideoUrl();
                            }
                        }
                    }
                }
                break;
            default:break;
        }
    }

    /**
     * @Description: 删除所有选中的课程
     */
    private void deleteDownloads() {
        if (chapters == null) {
            return;
        }

        // Only videos selected in delete mode are affected: their folders are removed, their
        // stored tag, position and duration are set to 0, and in memory they become unselected and
        // unfinished.
        for (Chapter chapter : chapters) {
            @SuppressWarnings("unchecked")
            List<VideoItem> videos = chapter.getVideos();
            if (videos != null) {
                for (VideoItem vi : videos) {
                    if (vi.isSelected()) {
                        deleteVideoFiles(vi);
                        vi.setSelected(false);
                        vi.setStatus(0);
                        vi.setFinished(false);
                        vi.setDownloadTag(0);
                        DownloadDao.updateDownloadTag(vi.getBookID(),vi.getChapterID(), vi.getVideoID(),0);
                        DownloadDao.updatePositionAndDuration(vi.getBookID(),vi.getChapterID(), vi.getVideoID(), 0,0);
                    }
                }
            }
        }
        // Delete mode ends after one pass and the bottom button is hidden, whether or not anything
        // was selected.
        deleteMode = false;
                if (chapterAdapter != null)
            this.chapterAdapter.isDownloadMode = deleteMode;

        bottomButton.setVisibility(View.GONE);
        refreshChapterList();
        ToastUtil.show(activity,R.drawable.tips_success, "删除成功");
    }
    /**
     * @Description: 记录最后打开的教材
     */
    private void saveLastOpenBook() {
        // Called from releaseResources, so the book id is stored under lastOpenBook when the
        // screen is destroyed.
        if (book != null)
            PreferenceHelper.getInstance().putString("lastOpenBook", book.getBookId());
    }

    public void releaseResources() {
        saveLastOpenBook();
        // The receiver is normally null already because onPause unregisters it; the null check
        // avoids a second unregister.
        if (downloadReceiver != null)
            unregisterReceiver(downloadReceiver);
        downloadReceiver = null;

        // Pending refresh messages are dropped so none reach the list after teardown.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);

        if (chapters != null)
            chapters.clear();
        chapters = null;

        if (downloadManager != null)
            downloadManager.release();
        downloadManager = null;
        book = null;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes only after a pause, and through refreshVideoStates, which keeps the same
        // objects the adapter holds.
        if (needRefresh) {
            needRefresh = false;
            refreshVideoStates();
            refreshChapterList();
        }

        // Registered on every resume and unregistered on every pause, so progress broadcasts
        // update the list only while the screen is visible.
        registerDownloadReceiver();
    }


    @Override
    public void onPause() {
        super.onPause();
        needRefresh = true;

        if (downloadReceiver != null)
            unregisterReceiver(downloadReceiver);
        downloadReceiver = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }


    /**
     * @Description: 获取视频存放路径
     */
    private void prepareVideoPath(VideoItem video) {
        if (video == null) {
            return;
        }
        // Without a download URL no folder is created and the cover URL is left as it is.
        if (StringUtils.isNotEmpty(video.getDownloadUrl())) {

            String basePath = StorageUtils.getDownloadRoot() + File.separator + book.getBookId();
            // Each video gets a hidden folder, "." plus its id, under
            // downloadRoot/bookId/chapterId; book B, chapter C, video V gives root/B/C/.V.
            String path = basePath + File.separator + video.getChapterID() + File.separator + "." + video.getVideoID();
            // The target file path, that folder plus video.mp4, is stored in the video's cover URL
            // field before the video is passed to the download manager.
            video.setCoverUrl(path + File.separator + VodConstants.videoFileName);

            FileUtils.makeDirs(path);
        }
    }

    /**
     * @Description: 删除视频
     */
    private void deleteVideoFiles(VideoItem video) {
        if (video == null) {
            return;
        }
        // The same hidden video folder is removed both under the download root and under
        // examplesoft in the storage root.
        String basePath = StorageUtils.getDownloadRoot() + File.separator + book.getBookId();
        FileUtils.deleteFile(basePath + File.separator + video.getChapterID()
                + File.separator + "." + video.getVideoID());

        basePath = StorageUtils.getRootDir() + File.separator + "examplesoft" + File.separator + book.getBookId();
        FileUtils.deleteFile(basePath + File.separator + video.getChapterID()
                + File.separator + "." + video.getVideoID());
    }

    /**
     * @Description: 检查课程是否已经下载
     */
    private boolean isDownloaded(VideoItem video) {
        if (video == null) {
            return false;
        }
        String basePath = StorageUtils.getDownloadRoot() + File.separator + book.getBookId();
        String path = basePath + File.separator + video.getChapterID() + File.separator + "." + video.getVideoID();
        // A .nomedia entry in the video folder marks a finished download; the receiver creates it
        // when it gets command 1.
        File videoFile = new File(path + File.separator + ".nomedia");
        if (videoFile.exists())
            return true;
        return false;
    }

    private void downloadOrPlay() {


        final VideoItem video = currentVideo; //要下载的课程
        if (video == null) {
            return;
        }

        // If the marker exists, only the tag is set to 1 and saved; nothing is downloaded or
        // played.
        if (isDownloaded(video)) {
            ToastUtil.show(activity,R.drawable.tips_smile, "已下载");
            video.setDownloadTag(1);
            DownloadDao.saveDownload(video.getBookID(), video.getChapterID(), video.getVideoID(), video.getDownloadTag(), video.getDownloadUrl());
            refreshChapterList();
            return;
        }
        /** 视频地址未获取到 */
        if (StringUtils.isEmpty(video.getDownloadUrl())) {
            ToastUtil.show(activity,R.drawable.tips_warning, "暂未开通");
            return;
        }

        // Offline, the tag becomes 4, the failed state, so the next tap goes to retryDownload.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtil.show(activity,R.drawable.tips_warning, "请连接网络");
            video.setDownloadTag(4);
            refreshChapterList();
            return;
        }

        // The folder is prepared before any downloader call, so every branch below gets a video
        // with its path set.
        prepareVideoPath(video); //获取下载路径
        // Tag 2 (in progress) or 3 goes to resumeDownload, which calls pauseDownload; tag 4
        // (failed) calls addDownload; any other tag, such as 0, starts a new download.
        if (video.getDownloadTag() == 2 || video.getDownloadTag() == 3) {
            // 暂停
            resumeDownload(video);
        } else if (video.getDownloadTag() == 4) {
            retryDownload(video);
        } else {
            downloadManager.startDownload(video);
        }
    }

    private void registerDownloadReceiver() {
        // A new receiver and filter are built only when the previous receiver was cleared, which
        // onPause and releaseResources both do.
        if (downloadReceiver == null) {
            downloadReceiver = new DownloadReceiver();
            downloadFilter = new IntentFilter();
            downloadFilter.addAction("com.vod.downloadUpdate");
        }

        try {
            // An IllegalArgumentException from registration is caught and printed so onResume
            // carries on.
            registerReceiver(downloadReceiver, downloadFilter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }



    private void resumeDownload(VideoItem video) {
        if (video == null) {
	    	/* 参数错误 */
            return;
        }
        downloadManager.pauseDownload(video);
        // The refresh goes through the handler's queue instead of a direct call.
        handler.sendEmptyMessage(REFRESH_WHAT);
    }
    private void retryDownload(VideoItem video) {
        if (video == null) {
            return;
        }
        downloadManager.addDownload(video);
        handler.sendEmptyMessage(REFRESH_WHAT);
    }

    /**
     * @Description: 刷新课程目录
     */
    private void refreshChapterList() {
        // A missing or empty tree leaves the list unchanged.
        if (chapters == null || chapters.size() < 1) {
            return;
        }
        // The adapter is created once, with every group expanded; later calls only notify it, so
        // changes must be made to the objects it already holds.
        if (chapterAdapter == null) {
            chapterAdapter = new ChapterListAdapter(activity, chapters,book.getTrial());
            chapterListView.setAdapter(chapterAdapter);
            int groupCount = chapterAdapter.getGroupCount();
            for (int i = 0; i < groupCount; i++)
                chapterListView.expandGroup(i);//展开课程列表
        } else {
            chapterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * @Description: 定义handler, 弱引用
     */
    private static class ChapterHandler extends Handler {
        /*
		 * This has a WeakReference to our containing Activity in it, so that we
		 * can check if the activity is still alive before doing anything
		 */
        private final WeakReference<VODChapterActivity> activityRef;

        public ChapterHandler(VODChapterActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            /*
			 * If activity is dying, don't do anything.
			 */
            System.out.println(msg);
            // The reference is null once the activity has been collected, and the message is then
            // dropped.
            if (activityRef.get() == null) {
                return;
            }

            if (msg.what == REFRESH_WHAT) {
                /* 刷新列表 */
                activityRef.get().refreshChapterList();
            }
        }
    }

    public class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null){
                return;
            }
            // Extras: cmd picks the event, bookID filters by book, percent is progress, and
            // chapterIndex/videoIndex locate the video; a missing index defaults to -1 and the
            // event is ignored.
            int cmd = intent.getIntExtra("cmd", 0);
            String id = intent.getStringExtra("bookID");
            int percent = intent.getIntExtra("percent", 0);
            int groupIndex = intent.getIntExtra("chapterIndex", -1);
            int childIndex = intent.getIntExtra("videoIndex", -1);

            if (chapters == null || book == null || StringUtils.isEmpty(id)) {
                return;
            }
            // Broadcasts for other books are ignored.
            if (!id.equals(book.getBookId()))
                return;

            if (chapters.size() < 1) {
                return;
            }
            if (groupIndex > -1 && childIndex > -1) {
            	
                // Indexes outside the current tree are ignored, since the tree may have been
                // rebuilt after the download started.
                if (chapters.size() <= groupIndex) {
                    return;
                }
                Chapter chapter = chapters.get(groupIndex);

                if (chapter == null) {
                    return;
                }

                @SuppressWarnings("unchecked")
                List<VideoItem> videos = chapter.getVideos();
                if (videos == null || videos.size() == 0) {
                    return;
                }

                if (videos.size() <= childIndex) {
                    return;
                }
                VideoItem video = videos.get(childIndex);
                if (video == null) {

                    return;
                }

                switch (cmd) {

                    // Command 1, finished: the tag becomes 1 and the .nomedia marker is created so
                    // isDownloaded finds it later.
                    case 1:
                        Logger.info(tag, "下载完成");
                        video.setDownloadTag(1);
                        handler.sendEmptyMessage(REFRESH_WHAT);
                        String basePath = StorageUtils.getDownloadRoot() + File.separator + id;
                        String path = basePath + File.separator+ video.getChapterID()
                                + File.separator + "." + video.getVideoID();
                        FileUtils.makeDirs(path + File.separator + ".nomedia");
                        break;

                    // Command 6, failed: the download is paused and the tag set to 4 so the next
                    // tap retries it.
                    case 6:
                        Logger.error(tag, "下载失败");
                        if (downloadManager != null) {
                            downloadManager.pauseDownload(video);
                        }
				    /* 下载失败 */
                        video.setDownloadTag(4);
                        handler.sendEmptyMessage(REFRESH_WHAT);
                        break;


                    // Command 2, progress: percent is stored as the status and the tag set to 2;
                    // any other command is ignored.
                    case 2:

                        video.setStatus(percent);
                        video.setDownloadTag(2);
                        handler.sendEmptyMessage(REFRESH_WHAT);

                        break;

                }


            }
        }

    }
}
