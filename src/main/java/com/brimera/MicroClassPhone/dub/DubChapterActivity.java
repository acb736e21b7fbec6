/*
 * Shows one book's dubbing catalog as an expandable list of chapters and their videos, keeps each
 * video's download state current, and sends a tap either to the dubbing editor or to a download.
 * On start the catalog is read from the local DAOs, or fetched again from the server when online
 * and AppPrefs says the book is due; a fetched catalog is written into the DAOs before the list is
 * reloaded from them. Tapping a video with no local file asks the server for its source URL and
 * passes the item to DownloadController. Progress comes back through a broadcast receiver that is
 * registered in onResume and removed in onPause; it updates the VideoItem and posts a refresh
 * through a Handler that holds the activity weakly. An edit mode, switched from the title bar,
 * lets the user select videos and delete their local files and download tags.
 */
package com.brimera.MicroClassPhone.dub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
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
import com.brimera.MicroClassPhone.data.download.VideoItem;
import com.brimera.MicroClassPhone.dubbing.Chapter;
import com.brimera.MicroClassPhone.dubbing.DownloadedVideoDao;
import com.brimera.MicroClassPhone.dubbing.DubChapterDao;
import com.brimera.MicroClassPhone.dubbing.DubVideoDao;
import com.brimera.MicroClassPhone.dub.adapter.DubChapterAdapter;
import com.brimera.MicroClassPhone.dub.download.DownloadController;
import com.brimera.MicroClassPhone.dub.request.CatalogRequest;
import com.brimera.MicroClassPhone.dub.request.SourceUrlRequest;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.base.BaseActivity;
import com.net.http.HttpCallback;
import com.net.http.HttpClient;
import com.net.http.RequestConfig;
import com.util.BitmapUtils;
import com.util.FileUtils;
import com.util.NetworkUtils;
import com.util.StorageUtils;
import com.util.StringUtils;
import com.util.log.Logger;
import com.util.prefs.AppPrefs;
import com.view.ToastUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Random;

import okhttp3.Call;

/**
 * initPresenter reads views that are looked up in initListener, and initData attaches listeners to
 * them, so initListener must run before both of those hooks.
 */
public class DubChapterActivity
        extends BaseActivity
        implements View.OnClickListener {

    /**
     * The only message code ActivityHandler acts on; a message with it rebuilds or notifies the
     * list adapter.
     */
    private static final int REFRESH_WHAT = 500;
    /**
     * Refreshes requested from pauseDownload, resumeDownload and the receiver are queued here
     * instead of being run directly.
     */
    private final Handler handler = new ActivityHandler(this);

    private DownloadController downloader;
    private DubChapterAdapter adapter;
    /**
     * Comes from the saved state or the launch intent, and nearly every method calls getBookId on
     * it, so it must be set before initPresenter; releaseResources sets it to null.
     */
    private Book book;
    /**
     * List positions matter: loadChapters stores each video's chapter and video index on the item,
     * and the receiver finds items by those same indexes.
     */
    private List<Chapter> chapters;
    /**
     * When true, a tap toggles a video's selection and the bottom button deletes; the value is
     * copied into adapter.inEditMode each time it changes.
     */
    private boolean editMode;
    /**
     * The video that was tapped last. The download and editor methods all act on it, and
     * downloadVideo's callback reads it when the response arrives, not when the request was sent.
     */
    private VideoItem currentVideo;
    private SourceUrlRequest videoDubTask;
    private CatalogRequest bookDubTask;
    /**
     * Non-null only between registerDownloadReceiver and onPause or releaseResources; setting it
     * back to null stops unregisterReceiver from running twice.
     */
    private DubDownloadReceiver receiver;
    private IntentFilter receiverFilter;

    /**
     * Set by onPause and openEditor; onResume sees it, rereads download tags from the database and
     * clears it. Because onPause always sets it, every resume after a pause does this resync.
     */
    private boolean pendingResync;

    private ImageView leftImage;
    private ImageView rightImage;
    private TextView titleText;
    private ExpandableListView chapterListView;
    private Button bottomButton;

    @Override
    protected void initWindow() {
        setContentView(R.layout.dub_chapter_activity);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // initArgs reads this back when the activity is recreated, so Book must stay Serializable.
        bundle.putSerializable("book", book);
    }

    @Override
    protected void initArgs(Bundle bundle) {
        // Saved state wins over the launch intent. The caller must put the Book under "book",
        // because later code dereferences it without a null check.
        if (bundle != null) {
            book = (Book) bundle.getSerializable("book");
        } else {
            Intent intent = getIntent();
            book = (Book) intent.getSerializableExtra("book");
        }
    }

    @Override
    protected void initView() {
        editMode = false;
        // Created with the activity as its context; releaseResources clears that context again.
        downloader = new DownloadController(activity);
    }

    @Override
    protected void initListener() {
        leftImage = (ImageView) findViewById(R.id.head_left);
        rightImage = (ImageView) findViewById(R.id.head_right);
        titleText = (TextView) findViewById(R.id.head_title);
        chapterListView = (ExpandableListView) findViewById(R.id.chapterListView);
        bottomButton = (Button) findViewById(R.id.bottomButton);

    }

    @Override
    protected void initPresenter() {
        // Offline, the cached catalog is shown. Online, the server is asked again only when the
        // per-book key is due. fetchChapterList reloads and refreshes the list in both of its
        // callbacks, so this branch does not call refreshList itself.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            loadChapters();
            refreshList();
        } else {
            // fetchChapterList marks this same key as updated only for a non-empty catalog, so a
            // failed or empty fetch leaves the book due for the next visit.
            if (AppPrefs.needUpdate(3, "user_video_update" + book.getBookId())) {
                fetchChapterList();
            } else {
                loadChapters();
                refreshList();
            }
        }

        titleText.setText(book.getBookName());

        // A trial value of "n" shows the delete toggle and the bottom button; any other value
        // hides both, so edit mode and the my-dubbing screen cannot be reached. getTrial must not
        // return null.
        if (book.getTrial().equals("n")) {
            bottomButton.setVisibility(View.VISIBLE);
            rightImage.setVisibility(View.VISIBLE);
            rightImage.setImageResource(R.drawable.title_btn_delete);
        } else {
            bottomButton.setVisibility(View.GONE);
            rightImage.setVisibility(View.GONE);
        }
    }

    /**
     * 为VideoItem对象重新填充下载标识
     */
    private void restoreVideoPaths() {
        // Unlike loadChapters, this only refreshes the download tag and the finished flag on items
        // that already exist. Paths and indexes stay as they are, and the same objects remain in
        // the list, so a refresh shows the new state.
        if (chapters == null) {
            return;
        }

        int numChapters = chapters.size();
        for (int cptIndex = 0; cptIndex < numChapters; cptIndex++) {
            Chapter chapter = chapters.get(cptIndex);
            if (chapter == null) {
                continue;
            }

            List<VideoItem> videos = chapter.getVideos();
            if (videos == null) {
                continue;
            }

            int numVideos = videos.size();
            for (int i = 0; i < numVideos; i++) {
                VideoItem item = videos.get(i);
                if (item == null) {
                    continue;
                }

                //从数据库中取下载标识
                DownloadedVideoDao.loadDownloadTag(item);

                // The finished flag is looked up separately from the download tag, by book,
                // chapter and video ID.
                item.setFinished(DownloadedVideoDao.isVideoComplete(book.getBookId(), chapter.getChapterId(), item.getVideoID()));
            }
        }
    }

    /**
     * 载入当前书本的目录信息
     */
    private void loadChapters() {
        // This replaces the field with a new list built from the database. Chapters that have no
        // stored videos keep whatever video list the DAO gave them.
        chapters = DubChapterDao.loadChaptersByBook(book.getBookId());
        if (chapters == null) {
            return;
        }

        int chapterNumber = chapters.size();
        for (int i = 0; i < chapterNumber; i++) {
            Chapter chapter = chapters.get(i);
            if (chapter == null) {
                continue;
            }

            List<VideoItem> videoList = DubVideoDao.findByChapter(book.getBookId(), chapter.getChapterId());
            if (videoList == null) {
                continue;
            }

            int videoNumber = videoList.size();
            for (int j = 0; j < videoNumber; j++) {
                VideoItem videoItem = videoList.get(j);
                if (videoItem == null) {
                    continue;
                }

                // The item's spare fields carry where it sits in the list. For the third video of
                // the second chapter, filePath becomes that chapter's name, downloadSize becomes 1
                // and totalSize becomes 2. openEditor later sends filePath as chapterName.
                videoItem.setFilePath(chapter.getChapterName()); //videoItem的filePath预留给章节名称
                videoItem.setDownloadSize(i); // 注意：VideoItem中的downloadSize是chapter的位置
                videoItem.setTotalSize(j); // 注意：VideoItem中的totalSize是video的位置

                //从数据库中取下载标识
                DownloadedVideoDao.loadDownloadTag(videoItem);

                videoItem.setFinished(DownloadedVideoDao.isVideoComplete(book.getBookId(), chapter.getChapterId(), videoItem.getVideoID()));
            }
            // The loaded list is attached even when it is empty; null lists were skipped above, so
            // those chapters keep their earlier value.
            chapter.setVideos(videoList);
        }
    }


    /**
     * 获取配音页的视频地址，并且启动下载
     */
    private void downloadVideo() {
        // Asks the server for currentVideo's source URL. On success it stores the URL on the item
        // and hands off to startVideoAction, which checks the file, network and tag again before
        // downloading.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtil.show(activity, R.drawable.tips_warning, "请连接网络");
            return;
        }

        Random random = new Random();
        RequestConfig requestConfig = MyApplication.getAppInfo(String.valueOf(random.nextLong()));

        final SourceUrlRequest sourceRequest = new SourceUrlRequest(requestConfig,
                book.getBookId(),
                currentVideo.getChapterID(),
                currentVideo.getVideoID());
        // Requests are sent under the BaseActivity tag. A call that was cancelled returns from
        // onFailure with no toast.
        HttpClient.execute(sourceRequest.fetch(), tag,
                new HttpCallback() {
                    @Override
                    public void onFailure(Call call, Exception ex) {
                        if (call.isCanceled()) {
                            return;
                        }
                        ToastUtil.show(activity, R.drawable.tips_error, "下载失败");
                    }

                    @Override
                    public void onSuccess(String result) {
                        String url = sourceRequest.parseSourceUrl(result);
                        // A null or empty URL means the video has no source yet, and the user gets
                        // a warning instead of a download.
                        if (url == null || url.length() <= 0) {
                            ToastUtil.show(activity, R.drawable.tips_warning, "暂未开通");
                        } else {
                            // The URL is written to whichever item is current when the response
                            // arrives.
                            currentVideo.setDownloadUrl(url);
                            startVideoAction();
                        }
                    }
                });
    }

    /**
     * Shows a loading indicator and requests the whole catalog for the book. Both callbacks end by
     * reloading from the database, so a failed or empty reply falls back to whatever was cached
     * before.
     */
    private void fetchChapterList() {
        showLoading("正在获取目录...");

        Random random = new Random();
        RequestConfig requestConfig = MyApplication.getAppInfo(String.valueOf(random.nextLong()));

        final CatalogRequest catalogRequest = new CatalogRequest(requestConfig, book.getBookId());
        HttpClient.execute(catalogRequest.fetch(), tag,
                new HttpCallback() {
                    @Override
                    public void onFailure(Call call, Exception ex) {
                        // A cancelled call returns early and does not reload or refresh the list.
                        if (call.isCanceled()) {
                            return;
                        }
                        hideLoading();

                        loadChapters();
                        refreshList();
                    }

                    @Override
                    public void onSuccess(String result) {
                        // The catalog arrives as a flat list of videos. Each one carries its
                        // chapter ID, and its chapter name in filePath.
                        List<VideoItem> videoList = catalogRequest.parseCatalog(result);
                        if (videoList != null && videoList.size() > 0) {

                            // The book's old chapter and video rows are dropped only when the new
                            // catalog is non-empty, then rebuilt from it.
                            AppPrefs.markUpdated("user_video_update" + book.getBookId());
                            DubChapterDao.deleteChaptersByBook(book.getBookId());
                            DubVideoDao.deleteByBookId(book.getBookId());

                            for (VideoItem videoItem : videoList) {
                                if (videoItem == null) {
                                    continue;
                                }

                                // saveChapter runs once for each video, so a chapter with several
                                // videos gets one call per video, using the chapter name held in
                                // filePath.
                                DubChapterDao.saveChapter(book.getBookId(), videoItem.getChapterID(), videoItem.getFilePath());
                                DubVideoDao.save(videoItem);
                            }
                        }
                        hideLoading();

                        loadChapters();
                        refreshList();
                    }
                }
        );
    }

    /**
     * 打开我的配音界面
     */
    private void openMyDubbing() {
        // Only the book ID is passed, under the key "bookID".
        Intent intent = new Intent(activity, DubMyActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("bookID", book.getBookId());
        intent.putExtras(bundle);
        startActivity(intent);
    }


    /**
     * Sends the current video's names and IDs to DubEditActivity. The chapter name comes from
     * filePath, which loadChapters filled with it.
     */
    private void openEditor() {
        //重入本界面时重新同步下载标识
        pendingResync = true;

        Intent intent = new Intent(activity, DubEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("videoName", currentVideo.getVideoName());
        bundle.putString("chapterName", currentVideo.getFilePath());
        bundle.putString("videoID", currentVideo.getVideoID());
        bundle.putString("bookID", book.getBookId());
        bundle.putString("chapterID", currentVideo.getChapterID());
        intent.putExtras(bundle);
        startActivity(intent);
    }


    /**
     * Group positions index straight into chapters, and child positions into that chapter's
     * videos. The listener always returns false, so the click is never reported as handled.
     */
    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView arg0, View arg1, int chapterIndex, int videoIndex, long arg4) {
            Chapter chapter = chapters.get(chapterIndex);
            if (chapter == null) {
                return false;
            }

            List<VideoItem> videos = chapter.getVideos();
            if (videos == null || videos.size() <= 0) {
                return false;
            }

            currentVideo = videos.get(videoIndex);
            if (currentVideo == null) {
                return false;
            }

            // In edit mode a tap only flips the selection; deleteMyDubs later acts on every
            // selected item.
            if (editMode) {
                currentVideo.setSelected(!currentVideo.isSelected());
                refreshList();
            } else {
                //先查询数据库中保存的下载标识，如果已下载，就直接打开配音界面
                if (currentVideo.getDownloadTag() == 1) {
                    // Tag 1 is the downloaded state, set by startVideoAction and by the receiver
                    // on completion.
                    openEditor();
                } else {
                    //否则查看文件是否存在
                    if (isVideoDownloaded()) {
                        openEditor();
                    } else {
                        // Without a local file, the source URL is fetched first; the download
                        // itself starts in startVideoAction.
                        downloadVideo();
                    }
                }
            }

            return false;
        }
    };


    @Override
    public void onClick(View v) {
        // The head_right case switches edit mode, relabels the bottom button and copies the flag
        // into the adapter. The bottom button needs MyApplication.initialized, and otherwise asks
        // the user to log in.
        switch (v.getId()) {
            case R.id.head_left:
                onBackPressed();
                break;
            case R.id.head_right:
                editMode = !editMode;
                if (editMode) {
                    bottomButton.setText("点击删除");
                } else {
                    bottomButton.setText("我的配音");
                }

                if (adapter != null) {
                    adapter.inEditMode = editMode;
                }
                refreshList();
                break;

            case R.id.bottomButton:
                if (MyApplication.initialized) {
                    if (editMode) {
                        deleteMyDubs();
                    } else {
                        openMyDubbing();
                    }
                } else {
                    ToastUtil.show(activity, R.drawable.tips_warning, "请登录");
                }
        }
    }

    /**
     * For each selected video it deletes the local files and resets selection, status and tag to
     * 0, both in memory and in the database. It then leaves edit mode and shows a success toast.
     */
    private void deleteMyDubs() {
        if (chapters == null) {
            return;
        }

        for (Chapter chapter : chapters) {
            List<VideoItem> videos = chapter.getVideos();
            if (videos == null) {
                continue;
            }

            for (VideoItem videoItem : videos) {
                if (videoItem.isSelected()) {
                    //删除本地文件
                    deleteVideoFiles(videoItem);

                    //修改状态码
                    videoItem.setSelected(false);
                    // Status holds the progress percent, as the receiver sets it on command 2, so
                    // 0 clears the progress shown.
                    videoItem.setStatus(0);
                    videoItem.setDownloadTag(0);


                    //修改数据库中的下载标记
                    DownloadedVideoDao.updateDownloadTag(videoItem.getBookID(),
                            videoItem.getChapterID(),
                            videoItem.getVideoID(),
                            0);
                }
            }
        }

        editMode = false;

        if (adapter != null) {
            adapter.inEditMode = editMode;
        }

        bottomButton.setText("我的配音");
        refreshList();

        ToastUtil.show(activity, R.drawable.tips_success, "删除成功");
    }

    private void deleteVideoFiles(VideoItem videoItem) {
        if (videoItem == null) {
            return;
        }

        // If the download root has no folder for this book, the external root under "brimera" is
        // used. Files for a video sit in a dot-prefixed folder, for example
        // root/B1/C2/.V3/video.mp4.
        String downloadRoot = StorageUtils.getDownloadRoot() + File.separator + book.getBookId();
        if (!new File(downloadRoot).exists()) {
            downloadRoot = StorageUtils.getRootDir() + File.separator + "brimera" + File.separator + book.getBookId();
        }

        String downloadPath = downloadRoot
                + File.separator + videoItem.getChapterID()
                + File.separator + "." + videoItem.getVideoID();

        // Only these three files are deleted; the cover.jpg written by extractCover and the folder
        // itself are left in place.
        FileUtils.deleteFile(downloadPath + File.separator + "subtitle.srt");
        FileUtils.deleteFile(downloadPath + File.separator + "bg.mp3");
        FileUtils.deleteFile(downloadPath + File.separator + "video.mp4");
    }


    @Override
    protected void initData() {
        // Runs after initListener has filled in these view fields.
        leftImage.setOnClickListener(this);
        rightImage.setOnClickListener(this);
        bottomButton.setOnClickListener(this);

        chapterListView.setOnChildClickListener(childClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The receiver is registered on each resume and removed on each pause, so broadcasts sent
        // while paused are missed; the resync below reads the saved tags again instead.
        registerDownloadReceiver();

        //离开本界面后下载标识可能已改变，重入时重新同步
        if (pendingResync) {
            pendingResync = false;
            // Reloads tags and finished flags from the database onto the existing items.
            restoreVideoPaths();
            refreshList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        pendingResync = true;

        if (receiver != null) {
            // Unregistering here means releaseResources finds receiver already null and skips a
            // second unregister.
            unregisterReceiver(receiver);
        }
        receiver = null;
    }

    /**
     * Undoes what the activity holds. Once it has run, the receiver's checks on downloader,
     * chapters and book turn late broadcasts into no-ops.
     */
    public void releaseResources() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        receiver = null;

        // Drops queued refreshes so none run against the cleared chapter list.
        handler.removeCallbacksAndMessages(null);

        if (chapters != null) {
            chapters.clear();
        }
        chapters = null;

        if (downloader != null) {
            downloader.clearContext();
        }
        downloader = null;

        book = null;
        currentVideo = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    /*************************************************
     * 如果url是zip包：设定remark为".zip"标志，
     * 设定zip包的保存路径，并创建保存目录
     ************************************************/
    private void unzipIfNeeded() {
        // Runs only for a URL whose lower-cased form contains ".zip". It marks the item with
        // remark ".zip", stores the local zip path in coverUrl and creates the folder.
        if (currentVideo == null) {
            return;
        }

        if (!StringUtils.isNotEmpty(currentVideo.getDownloadUrl())
                || !currentVideo.getDownloadUrl().toLowerCase().contains(".zip")) {
            return;
        }

        String dir = null;

        currentVideo.setRemark(".zip");

        String downloadRoot = StorageUtils.getDownloadRoot() + File.separator + book.getBookId();
        // Unlike isVideoDownloaded, this uses only the download root, with no fallback to the
        // external "brimera" folder.
        dir = downloadRoot
                + File.separator + currentVideo.getChapterID()
                + File.separator + "." + currentVideo.getVideoID();

        //设定zip包保存的路径
        String zipFileName = currentVideo.getDownloadUrl().substring((currentVideo.getDownloadUrl().lastIndexOf("/") + 1));
        currentVideo.setCoverUrl(dir + File.separator + zipFileName);

        FileUtils.makeDirs(dir);
    }

    private boolean isVideoDownloaded() {
        if (currentVideo == null) {
            return false;
        }

        // Uses the same path rule as deleteVideoFiles. Only video.mp4 is checked, so a missing
        // subtitle or background track still counts as downloaded.
        String downloadRoot = StorageUtils.getDownloadRoot() + File.separator + book.getBookId();
        if (!(new File(downloadRoot).exists())) {
            downloadRoot = StorageUtils.getRootDir() + File.separator + "brimera" + File.separator + book.getBookId();
        }

        String filePath = downloadRoot
                + File.separator + currentVideo.getChapterID()
                + File.separator + "." + currentVideo.getVideoID()
                + File.separator + "video.mp4";
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * 启动视频动作
     */
    private void startVideoAction() {
        // The order of checks matters: a file already on disk wins, then a missing URL, then
        // missing network; only after all three does the tag decide between pause, retry and a new
        // download.
        if (currentVideo == null) {
            return;
        }

        //首先检查当前视频是否已经下载
        if (isVideoDownloaded()) {
            ToastUtil.show(activity, R.drawable.tips_smile, "已下载");
            // Saving tag 1 with the URL lets later loads treat the item as downloaded before any
            // file check.
            currentVideo.setDownloadTag(1);
            DownloadedVideoDao.saveDownloadInfo(
                    currentVideo.getBookID(),
                    currentVideo.getChapterID(),
                    currentVideo.getVideoID(),
                    currentVideo.getDownloadTag(),
                    currentVideo.getDownloadUrl());
            refreshList();
            return;
        }

        //如果视频还没有下载，那么先看一下是否有下载地址
        if (StringUtils.isEmpty(currentVideo.getDownloadUrl())) {
            ToastUtil.show(activity, R.drawable.tips_warning, "暂未开通");
            return;
        }

        //到了这一步，表示视频尚未下载，且本地可用的下载地址非空，那么接下来检查网络连接
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtil.show(activity, R.drawable.tips_warning, "请连接网络");
            // Tag 4 sends the next call for this item into resumeDownload instead of a new queue
            // entry.
            currentVideo.setDownloadTag(4);
            refreshList();
            return;
        }

        //到了这一步，表示视频尚未下载，且有可用的下载地址，且当前有网络
        //那么现在开始处理后续的下载流程

        //在正式下载之前，检查url是否是zip包，如果是，那么先设定remark为".zip"标志
        unzipIfNeeded();

        // Tag 2 or 3 means a download is already under way, so a click calls pauseDownload, which
        // pauses that download. Tag 4 means an earlier failure or no network, so the download is
        // retried. Any other tag queues a new download.
        if (currentVideo.getDownloadTag() == 2
                || currentVideo.getDownloadTag() == 3) {
            pauseDownload();
        } else if (currentVideo.getDownloadTag() == 4) {
            resumeDownload();
        } else {
            downloader.queueDownload(currentVideo);
        }
    }


    private void registerDownloadReceiver() {
        // onPause sets receiver to null, so each resume builds a new receiver and filter,
        // listening for the action "com.dub.downloadUpdate".
        if (receiver == null) {
            receiver = new DubDownloadReceiver();
            receiverFilter = new IntentFilter();
            receiverFilter.addAction("com.dub.downloadUpdate");
        }

        try {
            // Android throws IllegalArgumentException here for a bad registration; it is printed
            // and the activity carries on without the receiver.
            registerReceiver(receiver, receiverFilter);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Clicking an item that is downloading pauses it.
     */
    private void pauseDownload() {
        if (currentVideo == null) {
            return;
        }

        // The tag is not changed here; the list updates when the posted refresh runs.
        downloader.pauseDownload(currentVideo);

        handler.sendEmptyMessage(REFRESH_WHAT);
    }

    private void resumeDownload() {
        if (currentVideo == null) {
            return;
        }

        // Hands the item back to the controller and posts a refresh, in the same way as
        // pauseDownload.
        downloader.retryDownload(currentVideo);
        handler.sendEmptyMessage(REFRESH_WHAT);
    }

    /**
     * 刷新列表
     */
    private void refreshList() {
        // With no chapters nothing is drawn, and no adapter is created until a later call finds a
        // non-empty list.
        if (chapters == null || chapters.size() < 1) {
            return;
        }

        if (adapter == null) {
            // The first call builds the adapter on the current list and expands every chapter;
            // later calls only notify it, so the groups are expanded just this once.
            adapter = new DubChapterAdapter(activity, chapters);
            chapterListView.setAdapter(adapter);
            int groupCount = adapter.getGroupCount();
            for (int i = 0; i < groupCount; i++) {
                chapterListView.expandGroup(i);
            }
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Takes one frame from the downloaded video and saves it as cover.jpg at quality 80 next to
     * the video. Like unzipIfNeeded, it looks only under the download root.
     */
    private void extractCover(VideoItem videoItem) {
        if (videoItem == null) {
            return;
        }

        String downloadRoot = StorageUtils.getDownloadRoot() + File.separator + book.getBookId();
        String downloadPath = downloadRoot
                + File.separator + videoItem.getChapterID()
                + File.separator + "." + videoItem.getVideoID();

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        File file = new File(downloadPath + File.separator + "video.mp4");
        try {
            if (file.exists()) {
                mmr.setDataSource(file.getAbsolutePath());
                // getFrameAtTime with no argument returns a frame the platform picks, or null.
                Bitmap bitmap = mmr.getFrameAtTime();
                if (bitmap != null) {
                    BitmapUtils.saveBitmap(bitmap, downloadPath + File.separator + "cover.jpg", 80);
                }
            }
        } finally {
            try {
                // The retriever is released even when reading fails; an error from release itself
                // is printed and ignored.
                mmr.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Being static and holding the activity only through a WeakReference, queued refresh messages
     * do not keep a finished activity alive.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<DubChapterActivity> activityRef;

        public ActivityHandler(DubChapterActivity activity) {
            activityRef = new WeakReference<DubChapterActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A message that arrives after the activity has been collected is dropped.
            if (activityRef.get() == null) {
                return;
            }
            if (msg.what == REFRESH_WHAT) {
                activityRef.get().refreshList();
            }
        }
    }

    /**
     * 下载管理的广播接收器
     */
    public class DubDownloadReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast carries cmd, bookID, percent, chapterIndex and videoIndex. The two
            // indexes are positions in chapters and in that chapter's videos, matching what
            // loadChapters stores, and a message is ignored unless the book matches and both
            // indexes are in range.
            if (intent == null) {
                return;
            }

            // downloader is null after releaseResources, which stops work on a finished activity.
            if (downloader == null) {
                return;
            }

            int command = intent.getIntExtra("cmd", 0);
            String bookID = intent.getStringExtra("bookID");
            int percent = intent.getIntExtra("percent", 0);
            // A missing index defaults to -1, which skips the whole update below.
            int chapIndex = intent.getIntExtra("chapterIndex", -1);
            int videoIndex = intent.getIntExtra("videoIndex", -1);

            if (chapters == null || book == null || StringUtils.isEmpty(bookID)) {
                return;
            }

            if (!bookID.equals(book.getBookId()) || chapters.size() < 1)
                return;

            if (chapIndex > -1 && videoIndex > -1) {
                if (chapters.size() <= chapIndex) {
                    return;
                }

                Chapter chapter = chapters.get(chapIndex);
                if (chapter == null) {
                    return;
                }

                List<VideoItem> videos = chapter.getVideos();
                if (videos == null || videos.size() == 0) {
                    return;
                }

                if (videos.size() <= videoIndex) {
                    return;
                }

                VideoItem videoItem = videos.get(videoIndex);
                if (videoItem == null) {
                    return;
                }

                // Command 2 is progress, 1 is finished and 6 is failed; any other command is
                // ignored.
                switch (command) {
                    case 2:
                        // 下载中
                        videoItem.setStatus(percent);
                        videoItem.setDownloadTag(2);
                        handler.sendEmptyMessage(REFRESH_WHAT);
                        break;
                    case 1:
                        // 下载完成
                        Logger.info(tag, "下载完成");
                        videoItem.setDownloadTag(1);
                        handler.sendEmptyMessage(REFRESH_WHAT);

                        // Runs inside onReceive, after the refresh has been queued, so the cover
                        // frame is decoded before that refresh is handled.
                        extractCover(videoItem);
                        break;
                    case 6:
                        // 下载失败
                        Logger.error(tag, "下载失败");
                        if (downloader != null) {
                            // The failed download is paused before the tag becomes 4, so the next
                            // tap reaches resumeDownload through startVideoAction.
                            downloader.pauseDownload(videoItem);
                        }
                        videoItem.setDownloadTag(4);
                        handler.sendEmptyMessage(REFRESH_WHAT);
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
