/*
 * Drives the home bookshelf screen: a header with avatar and store button, a recommendation pager,
 * and three bottom tabs for the course list, a tool panel and an audio panel. On activity creation
 * it sets up fields and listeners, loads recommendations on Wi-Fi, and may refresh the grade
 * category list before loading user info and books. Books come from the server when online, with
 * the local databases as fallback. Book rows call back into openBook, downloadCourse and
 * confirmFreeUpdate; DownloadController runs downloads, whose "com.downloadUpdate" broadcasts
 * update the shared bookList. A WeakHandler carries delayed work such as auto-scrolling, list
 * refresh, the download-complete toast and app exit.
 */
package com.brimera.MicroClassPhone.bookself;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;
import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.book.download.BookDownloadService;
import com.brimera.MicroClassPhone.book.download.DownloadController;
import com.brimera.MicroClassPhone.book.download.DownloadQueue;
import com.brimera.MicroClassPhone.book.english.EnglishActivity;
import com.brimera.MicroClassPhone.book.yuwen.YuWenActivity;
import com.brimera.MicroClassPhone.bookself.adapter.BannerPagerAdapter;
import com.brimera.MicroClassPhone.bookself.adapter.BookShelfAdapter;
import com.brimera.MicroClassPhone.bookself.api.BookListRequest;
import com.brimera.MicroClassPhone.bookself.api.DownloadUrlRequest;
import com.brimera.MicroClassPhone.bookself.api.RecommendListRequest;
import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.data.store.BookDao;
import com.brimera.MicroClassPhone.data.store.BookDatabase;
import com.brimera.MicroClassPhone.basedata.NamedItem;
import com.brimera.MicroClassPhone.banner.model.UserSession;
import com.brimera.MicroClassPhone.database.BookUserDao;
import com.brimera.MicroClassPhone.database.StudyHistoryDao;
import com.brimera.MicroClassPhone.database.UserDao;
import com.brimera.MicroClassPhone.database.UserInfo;
import com.brimera.MicroClassPhone.dub.DubChapterActivity;
import com.brimera.MicroClassPhone.goods.GoodsStoreActivity;
import com.brimera.MicroClassPhone.main.grade.GradeListLoader;
import com.brimera.MicroClassPhone.main.ApiPaths;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.brimera.MicroClassPhone.main.ui.MainActivity;
import com.brimera.MicroClassPhone.test.ui.TestChapterActivity;
import com.brimera.MicroClassPhone.tool.cidian.ui.ChineseCidianActivity;
import com.brimera.MicroClassPhone.tool.dub.EnglishDubEditionActivity;
import com.brimera.MicroClassPhone.tool.ebook.EBookActivity;
import com.brimera.MicroClassPhone.tool.home.HomeEductionActivity;
import com.brimera.MicroClassPhone.tool.html5.H5Activity;
import com.brimera.MicroClassPhone.tool.huiben.HuibenCatelogActivity;
import com.brimera.MicroClassPhone.tool.math.MathTestEditionActivity;
import com.brimera.MicroClassPhone.tool.tingxie.TingxieEditionActivity;
import com.brimera.MicroClassPhone.tool.video.VideoCatelogActivity;
import com.brimera.MicroClassPhone.tool.video.VideoListActivity;
import com.brimera.MicroClassPhone.tool.zuowen.ui.ZuowenListActivity;
import com.brimera.MicroClassPhone.vod.VODChapterActivity;
import com.base.PreferenceHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.net.http.HttpClient;
import com.net.http.HttpRequest;
import com.net.http.RequestConfig;
import com.net.http.HttpCallback;
import com.tencent.bugly.beta.Beta;
import com.util.BitmapUtils;
import com.util.FileUtils;
import com.util.NetworkUtils;
import com.util.StorageUtils;
import com.util.StringUtils;
import com.util.log.Logger;
import com.util.prefs.AppPrefs;
import com.view.LoadingDialog;
import com.view.ToastUtil;
import com.view.xlist.XListView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * Registered as the recommendation pager's page-change listener, whose three callbacks do nothing,
 * and as the one click listener for header, tab and tile views, which onClick tells apart by view
 * id.
 */
public class BookShelfFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /** logcat标识 */
    public static final String TAG = "BookShelfFragment";

    /** 消息ID：退出应用 */
    private static final int MSG_EXIT_APP = 0X02;
    /** 消息ID：刷新课本列表 */
    public static final int MSG_REFRESH_BOOKS = 500;
    /** 消息ID：自动滚动 */
    public static final int MSG_AUTO_SCROLL = 501;
    /** 消息ID：下载完成 */
    public static final int MSG_DOWNLOAD_DONE = 600;
    //活动对象
    private MainActivity activity;
    /**
     * Same object as activity, set in initData; it stays null until onActivityCreated, so nothing
     * that reads it may run earlier.
     */
    private Context context;
    /**
     * Inflated on the first onCreateView and returned again on later calls, so the found views and
     * their listeners are kept.
     */
    private View rootView;
    //头部
    private ImageView avatarView;
    private ImageView headRightView;
    private TextView titleView;
    //推荐的横向滚动条
    private ViewPager recommendPager;
    //推荐滚动条当前页,总共页数
    private int currentPage;
    /**
     * Number of recommendation pages; auto-scroll runs only when it is above 1, and currentPage
     * wraps to 0 when it reaches this count.
     */
    private int recommendCount;
    /** 推荐视图列表 */
    private List<View> recommendViews;
    /** 是否有推荐 */
    private boolean hasRecommend = false;
    /** 是否自动翻页 */
    private boolean autoScrolling = false;
    //底部TAb页
    private TextView courseTab;
    private TextView toolTab;
    private TextView audioTab;
    //课程列表和点读区域
    private XListView bookListView;
    /**
     * Holds the course list; it is set INVISIBLE, not GONE, while the tool or audio panel is
     * shown.
     */
    private ViewGroup bookContainer;
    /**
     * Its drawable is started as an animation only if it is an AnimationDrawable: on each fetch,
     * and stopped once at least one real book is listed.
     */
    private ImageView loadingView;
    //进度条
    private LoadingDialog loadingDialog;
    /** 工具箱布局 */
    private View toolLayout;
    /** 点读区域布局 */
    private View audioLayout;
    /** 课本列表适配器 */
    private BookShelfAdapter shelfAdapter;
    /** 课本列表 */
    private List<Book> bookList;
    /**
     * Used for the lazily inflated tool and audio panels and for the recommendation page views.
     */
    private LayoutInflater inflater;
    /** 下载管理 */
    private DownloadController downloadManager;
    /** 下载广播接收器 */
    private DownloadReceiver downloadReceiver;
    /** 下载的课本 */
    private Book downloadBook;
    /** 下载相关的名称列表 */
    private List<NamedItem> downloadingBooks;
    /** 消息处理 */
    private final Handler handler = new WeakHandler(this);


    /**
     * 生成新的实例
     */
    public static BookShelfFragment newInstance() {
        return new BookShelfFragment();
    }

    /**
     * Called first from onActivityCreated, because every later step there reads context, inflater
     * or downloadManager. Each call replaces bookList with a new empty list.
     */
    private void initData() {
        if (activity == null)
            activity = (MainActivity) getActivity();
        context = activity;
        bookList = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        // One DownloadController per fragment; release cancels all its downloads and releases it
        // on destroy.
        downloadManager = new DownloadController(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up only on the first call; later calls return the cached rootView
        // unchanged.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.bookshelf_activity_main, null);
            avatarView = (ImageView) rootView.findViewById(R.id.head_left);
            headRightView = (ImageView) rootView.findViewById(R.id.head_right);
            titleView = (TextView) rootView.findViewById(R.id.head_title);

            recommendPager = (ViewPager) rootView.findViewById(R.id.viewPaper);
            bookContainer = (ViewGroup) rootView.findViewById(R.id.bookView);
            toolTab = (TextView) rootView.findViewById(R.id.toolText);
            courseTab = (TextView) rootView.findViewById(R.id.courseText);
            audioTab = (TextView) rootView.findViewById(R.id.audioText);
            bookListView = (XListView) rootView.findViewById(R.id.listView);
            // Pull-to-refresh triggers the listener set in bindListeners; load-more stays off, and
            // its callback there is empty.
            bookListView.setPullRefreshEnable(true);
            bookListView.setPullLoadEnable(false);

            loadingView = (ImageView) rootView.findViewById(R.id.bookLoadingView);
            titleView.setText("我的课堂");
            headRightView.setVisibility(View.VISIBLE);
            headRightView.setImageResource(R.drawable.title_btn_goods);
            avatarView.setImageResource(R.drawable.avatar_no_login);
            audioTab.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    /**
     * 获取用户头像
     */
    private void loadAvatar() {
        // MyApplication.initialized is set by loadUserInfo; until a user with a non-empty uid has
        // been found it shows the not-logged-in image.
        if (MyApplication.initialized) {
            String name = PreferenceHelper.getInstance().getString("username");
            // For a stored username u1 this is the image directory, a separator and "u1.png"; a
            // file found there is used without any network request.
            String avatarPath = StorageUtils.getImageDir() + File.separator + name + ".png";
            File avatarFile = new File(avatarPath);
            if (avatarFile.exists()) {
                avatarView.setImageBitmap(BitmapUtils.decodeFile(avatarPath, 0));
            } else {
                avatarView.setImageResource(R.drawable.avatar_small);
                // For username u1 the request goes to the "img_edu_app_url" host followed by
                // /face/u1.png, while the small placeholder is shown.
                String avatarURL = ApiPaths.getHost("img_edu_app_url") + "/face/" + name + ".png";
                if (StringUtils.isNotEmpty(avatarURL)) {
                    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                    // RGB_565 stores 2 bytes per pixel and no alpha; EXACTLY scales the image to
                    // the target size; the result is kept in the loader's memory cache.
                    builder.bitmapConfig(Bitmap.Config.RGB_565);
                    builder.cacheInMemory(true);
                    builder.imageScaleType(ImageScaleType.EXACTLY);
                    DisplayImageOptions options = builder.build();
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    imageLoader.displayImage(avatarURL, avatarView, options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // The loaded image replaces the placeholder as a round-cropped copy;
                            // nothing here saves it to the avatar file checked above.
                            avatarView.setImageBitmap(BitmapUtils.toRoundBitmap(loadedImage));
                        }

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }
                    });
                }
            }
        } else {
            avatarView.setImageResource(R.drawable.avatar_no_login);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initData must run before the other steps, since they read context, inflater and
        // downloadManager.
        super.onActivityCreated(savedInstanceState);
        //1.初始化数据
        initData();
        //4.注册事件监听器
        bindListeners();
        //5.设置推荐
        initRecommend();
        //7.检查分类可能的更新
        checkCategoryUpdate();

        // May run before the category request returns, so it shows whatever login state
        // MyApplication.initialized already holds; loadUserInfo calls it again once the user is
        // resolved.
        loadAvatar();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the superclass; no request code is handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * 下载课程分类数据
     */
    private void checkCategoryUpdate() {
        // Either path ends in loadUserInfo: directly when offline or when AppPrefs.needUpdate(1,
        // "category_update") says no update is due, otherwise from the request callback.
        if (NetworkUtils.isNetworkAvailable(context) && AppPrefs.needUpdate(1, "category_update"))
            requestCategoryUpdate();
        else loadUserInfo();
    }

    /**
     * 发送年级科目版本列表请求
     */
    private void requestCategoryUpdate() {

        // A random long, as a string, is passed to getAppInfo as the nonce for this request's
        // config; the other requests build their config the same way.
        String nonce = String.valueOf(new Random().nextLong());
        RequestConfig config = MyApplication.getAppInfo(nonce);
        final GradeListLoader gradeListLoader = new GradeListLoader(config);
        HttpClient.execute(gradeListLoader.fetchGradeList(), TAG, new HttpCallback() {
            @Override
            public void onFailure(Call call, Exception e) {
                // A cancelled call skips loadUserInfo, so no books are loaded by this path; any
                // other failure still goes on to load user info and books.
                if (!call.isCanceled())
                    loadUserInfo();
            }

            @Override
            public void onSuccess(String result) {
                gradeListLoader.parseGradeList(result);
                // Marked only after a successful response, so a failed request leaves
                // "category_update" unmarked and the check still due.
                AppPrefs.markUpdated("category_update");
                loadUserInfo();
            }
        });
    }

    /**
     * 进入准备做的动作
     */
    private void bindListeners() {
        avatarView.setOnClickListener(this);
        headRightView.setOnClickListener(this);
        recommendPager.addOnPageChangeListener(this);
        courseTab.setOnClickListener(this);
        toolTab.setOnClickListener(this);
        audioTab.setOnClickListener(this);

        // Pull-to-refresh is ignored while any download is queued, so bookList is not rebuilt
        // under the positions that download broadcasts refer to. Online it refetches from the
        // server; offline it stops the spinner and reads the local databases.
        bookListView.setRefreshListener(new XListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (DownloadQueue.getQueue().size() > 0)
                    bookListView.stopRefresh();
                else if (NetworkUtils.isNetworkAvailable(context))
                    fetchUserBooks();
                else {
                    bookListView.stopRefresh();
                    loadLocalBooks();
                }
            }

            @Override
            public void onLoadMore() {

            }
        }, new String[]{"500"});
    }


    /**
     * 初始化加载推荐区域
     */
    private void initRecommend() {
        // Recommendations load only on Wi-Fi; on mobile data or offline the pager stays hidden.
        if (NetworkUtils.isWifiConnected(context)) {
            recommendPager.setVisibility(View.VISIBLE);
            loadRecommend();
        } else
            recommendPager.setVisibility(View.GONE);

    }

    /**
     * 读取登录用户信息，并请求用户课本数据
     */
    private void loadUserInfo() {
        //将用户信息显示到标题栏左侧头像
        UserInfo ui = UserDao.findLatestUser();
        // A missing user or an empty uid counts as logged out; MyApplication.initialized carries
        // this result to loadAvatar.
        if (ui == null || ui.getUid().equals("")) {
            MyApplication.initialized = false;
        } else //说明已经登录
        {
            // The stored nickname is set only on this in-memory UserInfo; nothing here writes it
            // back.
            String nick = PreferenceHelper.getInstance().getString("nickname");
            ui.setNickname(nick);
            MyApplication.initialized = true;
        }

        loadAvatar();

        //获取课本数据
        boolean connected = NetworkUtils.isNetworkAvailable(context);
        // Online goes to fetchUserBooks, which itself falls back to loadLocalBooks on failure;
        // offline stops any pull-to-refresh and reads the local databases.
        if (connected)
            fetchUserBooks();
        else {
            bookListView.stopRefresh();//如果在bookListView的刷新过程中，停止刷新
            loadLocalBooks();
        }
    }


    @Override
    public void onClick(View v) {
        Bundle bundle;
        Intent intent;
        // Tool tiles exist only after showToolTab and audio tiles only after showAudioTab has
        // inflated its panel, so their cases fire only after that.
        switch (v.getId()) {
            case R.id.head_left:
                // Sliding is enabled first so toggle can open the activity's side menu.
                activity.getSlidingMenu().setSlidingEnabled(true);
                activity.toggle();
                break;
            case R.id.head_right:
                onHeadRightClick();
                break;
            case R.id.courseText:
                showCourseTab();
                break;
            case R.id.toolText:
                showToolTab();
                break;
            case  R.id.audioText:
                showAudioTab();
                break;
            case R.id.pinyinView://汉语拼音
                // Tiles that need the network do nothing at all when offline; cidian, zuowen, math
                // test and dub open without a network check.
                if(NetworkUtils.isNetworkAvailable(context))
                {
                    intent =new Intent(context, H5Activity.class);
                    bundle =new Bundle();
                    bundle.putString("title","汉语拼音");
                    // The page address is the "wap_edu_app_url" host plus /phonetic, passed with
                    // the title as "title" and "url" extras; math and abc follow the same pattern
                    // with other paths.
                    bundle.putString("url",ApiPaths.getHost("wap_edu_app_url") + "/phonetic");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
            case R.id.cidianView://汉语字典
                intent =new Intent(context,ChineseCidianActivity.class);
                startActivity(intent);
                break;
            case R.id.zuowenView://作文
                intent = new Intent(context, ZuowenListActivity.class);
                startActivity(intent);
                break;
            case R.id.tingxieView://听写
                if (NetworkUtils.isNetworkAvailable(context)) {
                    intent = new Intent(context, TingxieEditionActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.testView://数学测试
                intent = new Intent(context, MathTestEditionActivity.class);
                startActivity(intent);
                break;

            case R.id.mathView://数学公式
                if(NetworkUtils.isNetworkAvailable(context))
                {
                    intent =new Intent(context, H5Activity.class);
                    bundle =new Bundle();
                    bundle.putString("title","数学公式");
                    bundle.putString("url",ApiPaths.getHost("wap_edu_app_url") + "/math");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
            case R.id.dubView://英文配音
                intent = new Intent(context, EnglishDubEditionActivity.class);
                startActivity(intent);
                break;
            case R.id.abcView://英文字母
                if(NetworkUtils.isNetworkAvailable(context))
                {
                    intent =new Intent(context, H5Activity.class);
                    bundle =new Bundle();
                    bundle.putString("title","英文字母");
                    bundle.putString("url",ApiPaths.getHost("wap_edu_app_url") + "/phonetic_abc");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }


                break;
            case R.id.alphaView:
                if (NetworkUtils.isNetworkAvailable(context)) {
                    intent = new Intent(context, VideoCatelogActivity.class);
                    bundle = new Bundle();
                    // alpha and sss both open VideoCatelogActivity with the "d_edu_app_url" host
                    // plus /video/, differing only in titleName and xmlName; wally opens
                    // VideoListActivity directly with a bookid.
                    bundle.putString("videoURL", ApiPaths.getHost("d_edu_app_url") + "/video/");
                    bundle.putString("titleName", "字母拼读");
                    bundle.putString("xmlName", "Alphablocks");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
            case R.id.wallyView:
                if (NetworkUtils.isNetworkAvailable(context)) {
                    intent = new Intent(context, VideoListActivity.class);
                    bundle = new Bundle();
                    bundle.putString("bookid", "Wallykazam");
                    bundle.putString("bookName", "单词魔法");
                    bundle.putString("videoURL", ApiPaths.getHost("d_edu_app_url") + "/video/");
                    bundle.putString("xmlName", "Wallykazam");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
            case R.id.sssView:
                if (NetworkUtils.isNetworkAvailable(context)) {
                    intent = new Intent(context, VideoCatelogActivity.class);
                    bundle = new Bundle();
                    bundle.putString("videoURL", ApiPaths.getHost("d_edu_app_url") + "/video/");
                    bundle.putString("titleName", "英文儿歌");
                    bundle.putString("xmlName", "Super_Simple_Songs");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
            case R.id.songView:
                if (NetworkUtils.isNetworkAvailable(context)) {
                    intent = new Intent(context, EBookActivity.class);
                    bundle = new Bundle();
                    bundle.putString("title", "国学启蒙");
                    bundle.putString("mulu", "rhyme");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
            case R.id.huibenView:
                if (NetworkUtils.isNetworkAvailable(context)) {
                    // huiben and guoxue open the same catalog activity and differ only in the
                    // catalog file and title passed.
                    intent = new Intent(context, HuibenCatelogActivity.class);
                    bundle = new Bundle();
                    bundle.putString("fileName", "huiben/catelog.xml");
                    bundle.putString("title", "绘读绘写");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
            case R.id.guoxueView:
                if (NetworkUtils.isNetworkAvailable(context)) {
                    intent = new Intent(context, HuibenCatelogActivity.class);
                    bundle = new Bundle();
                    bundle.putString("fileName", "guoxue/catelog.xml");
                    bundle.putString("title", "经典读物");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
            // Same online and offline split as the book loading in loadUserInfo.
            case R.id.title:
                if (NetworkUtils.isNetworkAvailable(context))
                    fetchUserBooks();
                else {
                    bookListView.stopRefresh();//如果在bookListView的刷新过程中，停止刷新
                    loadLocalBooks();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 显示课堂
     */
    private void showCourseTab() {
        //设置标题
        titleView.setText("我的课堂");
        //显示课堂区域
        if (toolLayout != null)
            toolLayout.setVisibility(View.INVISIBLE);
        // The other panels may not have been inflated yet, hence the null checks; INVISIBLE keeps
        // their layout space.
        if (audioLayout != null)
            audioLayout.setVisibility(View.INVISIBLE);
        bookContainer.setVisibility(View.VISIBLE);
        //修改底部TAb的选中状态
        Drawable courseDraw = getResources().getDrawable(R.drawable.tab_course_selected);
        // setCompoundDrawables draws nothing without bounds, so each drawable gets its minimum
        // size. Every tab switch sets all three tabs, so exactly one looks selected.
        courseDraw.setBounds(0, 0, courseDraw.getMinimumWidth(), courseDraw.getMinimumHeight());
        courseTab.setCompoundDrawables(null, courseDraw, null, null);
        courseTab.setTextColor(getResources().getColor(R.color.main_tab_text_selected));

        Drawable toolDraw = getResources().getDrawable(R.drawable.tab_tool_normal);
        toolDraw.setBounds(0, 0, toolDraw.getMinimumWidth(), toolDraw.getMinimumHeight());
        toolTab.setCompoundDrawables(null, toolDraw, null, null);
        toolTab.setTextColor(getResources().getColor(R.color.main_tab_text_unselected));

        Drawable audioDraw = getResources().getDrawable(R.drawable.tab_audio_normal);
        audioDraw.setBounds(0, 0, audioDraw.getMinimumWidth(), audioDraw.getMinimumHeight());
        audioTab.setCompoundDrawables(null, audioDraw, null, null);
        audioTab.setTextColor(getResources().getColor(R.color.main_tab_text_unselected));
    }

    /**
     * 显示工具箱
     */
    private void showToolTab() {

        // The first visit inflates the tool panel into contentContainer and makes this fragment
        // the listener of its eight tiles; later visits only switch visibility.
        if (toolLayout == null) {
            ViewGroup contentContainer = (ViewGroup) rootView.findViewById(R.id.contentContainer);
            toolLayout = inflater.inflate(R.layout.bookshelf_tool_layout, null);
            contentContainer.addView(toolLayout);
            View pinyinView = toolLayout.findViewById(R.id.pinyinView);//汉语拼音
            View cidianView = toolLayout.findViewById(R.id.cidianView);//汉语字典
            View tingxieView = toolLayout.findViewById(R.id.tingxieView);//听写
            View zuowenView = toolLayout.findViewById(R.id.zuowenView);//作文
            View testView = toolLayout.findViewById(R.id.testView);//数学测试
            View mathView = toolLayout.findViewById(R.id.mathView);//数学公式
            View dubView = toolLayout.findViewById(R.id.dubView);//英文配音
            View abcView = toolLayout.findViewById(R.id.abcView);//英文字母
            pinyinView.setOnClickListener(this);
            cidianView.setOnClickListener(this);
            tingxieView.setOnClickListener(this);
            zuowenView.setOnClickListener(this);
            testView.setOnClickListener(this);
            mathView.setOnClickListener(this);
            dubView.setOnClickListener(this);
            abcView.setOnClickListener(this);
        }
        // Unlike showCourseTab, the title is not changed here, so it keeps the last text set.
        bookContainer.setVisibility(View.INVISIBLE);
        if (audioLayout != null)
            audioLayout.setVisibility(View.INVISIBLE);
        toolLayout.setVisibility(View.VISIBLE);

        Drawable toolDraw = getResources().getDrawable(R.drawable.tab_tool_selected);
        toolDraw.setBounds(0, 0, toolDraw.getMinimumWidth(), toolDraw.getMinimumHeight());
        toolTab.setCompoundDrawables(null, toolDraw, null, null);
        toolTab.setTextColor(getResources().getColor(R.color.main_tab_text_selected));

        Drawable courseDraw = getResources().getDrawable(R.drawable.tab_course_normal);
        courseDraw.setBounds(0, 0, courseDraw.getMinimumWidth(), courseDraw.getMinimumHeight());
        courseTab.setCompoundDrawables(null, courseDraw, null, null);
        courseTab.setTextColor(getResources().getColor(R.color.main_tab_text_unselected));

        Drawable audioDraw = getResources().getDrawable(R.drawable.tab_audio_normal);
        audioDraw.setBounds(0, 0, audioDraw.getMinimumWidth(), audioDraw.getMinimumHeight());
        audioTab.setCompoundDrawables(null, audioDraw, null, null);
        audioTab.setTextColor(getResources().getColor(R.color.main_tab_text_unselected));
    }

    /**
     * 显示点读
     */
    private void showAudioTab() {

        // Same lazy inflation for the audio panel, with six tiles.
        if (audioLayout == null) {
            ViewGroup contentContainer = (ViewGroup) rootView.findViewById(R.id.contentContainer);
            audioLayout = inflater.inflate(R.layout.bookshelf_audio_layout, null);
            contentContainer.addView(audioLayout);
            View huibenView = audioLayout.findViewById(R.id.huibenView);//绘读绘写
            View guoxueView = audioLayout.findViewById(R.id.guoxueView);//经典读物
            View songView = audioLayout.findViewById(R.id.songView);//国学启蒙
            View sssView = audioLayout.findViewById(R.id.sssView);//英文儿歌
            View alphaView = audioLayout.findViewById(R.id.alphaView);//字母拼读
            View wallyView = audioLayout.findViewById(R.id.wallyView);//单词魔法

            huibenView.setOnClickListener(this);
            guoxueView.setOnClickListener(this);
            songView.setOnClickListener(this);
            sssView.setOnClickListener(this);
            alphaView.setOnClickListener(this);
            wallyView.setOnClickListener(this);
        }
        bookContainer.setVisibility(View.INVISIBLE);
        if (toolLayout != null)
            toolLayout.setVisibility(View.INVISIBLE);
        audioLayout.setVisibility(View.VISIBLE);

        Drawable audioDraw = getResources().getDrawable(R.drawable.tab_audio_selected);
        audioDraw.setBounds(0, 0, audioDraw.getMinimumWidth(), audioDraw.getMinimumHeight());
        audioTab.setCompoundDrawables(null, audioDraw, null, null);
        audioTab.setTextColor(getResources().getColor(R.color.main_tab_text_selected));

        Drawable courseDraw = getResources().getDrawable(R.drawable.tab_course_normal);
        courseDraw.setBounds(0, 0, courseDraw.getMinimumWidth(), courseDraw.getMinimumHeight());
        courseTab.setCompoundDrawables(null, courseDraw, null, null);
        courseTab.setTextColor(getResources().getColor(R.color.main_tab_text_unselected));

        Drawable toolDraw = getResources().getDrawable(R.drawable.tab_tool_normal);
        toolDraw.setBounds(0, 0, toolDraw.getMinimumWidth(), toolDraw.getMinimumHeight());
        toolTab.setCompoundDrawables(null, toolDraw, null, null);
        toolTab.setTextColor(getResources().getColor(R.color.main_tab_text_unselected));


    }

    /**
     * 点击标题栏中的"购买"按钮
     */
    private void onHeadRightClick() {
        // Blanks the stored "gradeID", "subjectID" and "editionID" before opening the store;
        // offline it shows a warning toast instead.
        if (NetworkUtils.isNetworkAvailable(context)) {
            PreferenceHelper.getInstance().put("gradeID", "");
            PreferenceHelper.getInstance().put("subjectID", "");
            PreferenceHelper.getInstance().put("editionID", "");
            Intent intent = new Intent(context, GoodsStoreActivity.class);
            startActivity(intent);
        } else
            ToastUtil.show(context, R.drawable.tips_warning, "请连接网络");
    }

    /**
     * 我的课堂-打开测试题课程
     */
    private void openTestChapter(Book book) {
        // The Book goes as a Serializable extra under "book", the key every open method here uses.
        Intent intent = new Intent(context, TestChapterActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("book", book);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 打开点播章节
     */
    private void openVodChapter(Book book) {
        Intent intent = new Intent(context, VODChapterActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("book", book);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 我的课堂-打开家庭教育课程
     */
    private void openHomeEducation(Book book) {
        Intent intent = new Intent(context, HomeEductionActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("book", book);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 开启语文活动
     */
    public void openYuWenBook(Book book) {
        // Returns quietly on null, as openEnglishBook does; the private open methods above do not
        // check.
        if (book == null) return;
        Intent intent = new Intent(context, YuWenActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("book", book);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 开启英语活动
     */
    public void openEnglishBook(Book book) {
        if (book == null) return;
        Intent intent = new Intent(context, EnglishActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("book", book);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 请求推荐课程地址
     */
    private void loadRecommend() {
        // Requests only when AppPrefs.needUpdate(5, "get_recommend") says it is due; otherwise the
        // pager is hidden and nothing is shown.
        boolean needCheck = AppPrefs.needUpdate(5, "get_recommend");
        if (needCheck) {
            String nonce = String.valueOf(new Random().nextLong());
            RequestConfig requestConfig = MyApplication.getAppInfo(nonce);
            final RecommendListRequest recommendRequest = new RecommendListRequest(requestConfig);
            HttpClient.execute(recommendRequest.buildUrl(), TAG, new HttpCallback() {
                @Override
                public void onFailure(Call call, Exception e) {
                    if (!call.isCanceled()) //不是主动取消的情况下
                    {
                        // A cancelled call leaves the pager's visibility as it was; any other
                        // failure hides it.
                        recommendPager.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onSuccess(String result) {
                    List<UserSession> list = recommendRequest.parseResponse(result);
                    if (list != null) {
                        // Marked as soon as parsing returns a list, even an empty one, so the next
                        // request waits until "get_recommend" is due again.
                        AppPrefs.markUpdated("get_recommend");
                        recommendPager.setVisibility(View.VISIBLE);
                        showRecommend(list);
                    } else
                        recommendPager.setVisibility(View.GONE);
                }
            });
        } else recommendPager.setVisibility(View.GONE);
    }

    /**
     * 在推荐区域显示推荐
     */
    private void showRecommend(List<UserSession> sessionList) {
        // A null list hides the pager and leaves hasRecommend unchanged.
        if(sessionList == null) {
            recommendPager.setVisibility(View.GONE);
            return;
        }
        // recommendCount sets both the number of page views made and the wrap point for
        // autoScrollRecommend.
        recommendCount = sessionList.size();
        if (recommendCount > 0) {
            hasRecommend = true;
            if (recommendViews == null)
                recommendViews = new ArrayList<>();
            for (int i = 0; i < recommendCount; i++) {
                // One page view per recommendation; the adapter gets the views, the sessions and
                // this fragment together.
                final View v = inflater.inflate(R.layout.bookshelf_item_recommend, null);
                recommendViews.add(v);
                ViewGroup.LayoutParams pager_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ((LinearLayout.LayoutParams) pager_params).leftMargin = 3;
                ((LinearLayout.LayoutParams) pager_params).rightMargin = 3;
            }
            BannerPagerAdapter adapter = new BannerPagerAdapter(recommendViews, sessionList, this);
            recommendPager.setAdapter(adapter);
            // A single page has nothing to rotate, so auto-scroll starts only for two or more,
            // from page 0 with the first step after 8000 ms.
            if (recommendCount > 1) {
                currentPage = 0;
                autoScrolling = true;
                handler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL, 8000);
            }
        }
    }

    /**
     * 点击推荐视图项
     */
    public void onRecommendClick() {
        // Unlike onHeadRightClick, it keeps the stored grade, subject and edition ids, and offline
        // taps do nothing.
        if (NetworkUtils.isNetworkAvailable(context)) {
            Intent intent = new Intent(context, GoodsStoreActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 显示加载动画
     */
    public void showLoadingDialog() {
        // Created lazily and shown only if not already showing; hideLoadingDialog drops the
        // instance, so the next show builds a new dialog.
        if (loadingDialog == null)
            loadingDialog = new LoadingDialog(context);
        if (!loadingDialog.isShowing())
            loadingDialog.show();
    }

    /**
     * 隐藏加载动画
     */
    public void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume and unregistered on each pause, so download broadcasts are
        // handled only while the fragment is resumed.
        registerDownloadReceiver();
        //如果要求加载用户课本
        boolean autoGetBooks = PreferenceHelper.getInstance().getBoolean("needAutoGetUserBook");
        // The "needAutoGetUserBook" flag is used once: switch to the course tab, refetch, then
        // store false.
        if (autoGetBooks) {
            showCourseTab();
            fetchUserBooks();
            PreferenceHelper.getInstance().put("needAutoGetUserBook", Boolean.valueOf(false));
        }
        //如果需要刷新列表
        if (BookDownloadService.isMessageHandled) {
            // openBook sets this shared static flag when opening VOD or audio-reading books, so
            // returning here reloads the list from the databases and clears the flag.
            showCourseTab();
            BookDownloadService.isMessageHandled = false;
            loadLocalBooks();
        }
        // Restarts auto-scroll with a 5000 ms first delay; autoScrollRecommend removes any other
        // pending scroll message before posting its next one.
        if (hasRecommend) {
            autoScrolling = true;
            handler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL, 5000);
        }
        loadAvatar();

        // The unread count is requested on every online resume, so the dialog shows again on each
        // return while the count stays above zero.
        if(NetworkUtils.isNetworkAvailable(context)){
            FeedbackAPI.getFeedbackUnreadCount(new IUnreadCountCallback() {
                @Override
                public void onSuccess(final int count) {
                    if(count>0) {
                        // The feedback callback runs off the main thread; the dialog is shown on it.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showUnreadFeedback(count);
                            }
                        });
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    Logger.error(TAG,"获取反馈未读数失败");
                }
            });
        }
    }


    /**
     * 显示未读反馈的提示
     */
    private void showUnreadFeedback(int count){
        AlertDialog.Builder builder =new AlertDialog.Builder(context);
        builder.setMessage("点击下面查看按钮，打开联系客服，点击右上角标红点的历史反馈查看");
        // The count goes into the title; a count of 3 gives a title announcing 3 unread messages.
        builder.setTitle("您有"+count+"条未读消息");
        builder.setPositiveButton("查看", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                FeedbackAPI.openFeedbackActivity();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Requests still in flight are cancelled; the callbacks above test call.isCanceled() and
        // then skip their fallbacks, so a paused fragment does not reload books.
        HttpRequest.cancelAll();
        unregisterDownloadReceiver();
    }


    /**
     * 释放资源
     */
    public void release() {
        // Removes every pending message first, including a queued exit, so no refresh, scroll or
        // exit fires after release.
        handler.removeCallbacksAndMessages(null);
        unregisterDownloadReceiver();
        // Runs while downloadManager and bookList are still set, because resetDownloadStates
        // returns early when either is null.
        resetDownloadStates();
        if (downloadManager != null) {
            downloadManager.cancelAll();
            downloadManager.release();
        }
        downloadManager = null;
        downloadReceiver = null;
        bookList = null;
        autoScrolling = false;
        if (recommendViews != null)
            recommendViews.clear();
        recommendViews = null;
        if (downloadingBooks != null)
            downloadingBooks.clear();
        downloadingBooks = null;
        if (bookList != null)
            bookList.clear();
        bookList = null;
        Logger.info(TAG, "已释放BaseShelfFragment");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Downloads are cancelled only when the fragment is destroyed, not when it is paused.
        release();
    }

    /**
     * 自动滚动推荐列表
     */
    private void autoScrollRecommend() {
        // With 3 pages currentPage steps 0, 1, 2, 0, one step every 8000 ms while autoScrolling
        // stays true; removing pending scroll messages first leaves a single one queued after each
        // step.
        if (recommendPager != null && hasRecommend && recommendCount > 1) {
            handler.removeMessages(MSG_AUTO_SCROLL);
            currentPage += 1;
            if (currentPage >= recommendCount)
                currentPage = 0;
            recommendPager.setCurrentItem(currentPage);
            if (autoScrolling)
                handler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL, 8000);
        }
    }





    /**
     * Manual swipes do not update currentPage, so the next auto step continues from the last
     * auto-scrolled index.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    /**
     * 下载完成被调用的方法
     */
    private void onDownloadComplete() {
        // The toast shows for 1000 ms before the list is refreshed.
        ToastUtil.show(context, R.drawable.tips_success, "下载完成", 1000);
        refreshBookList();
    }

    /**
     * 刷新列表
     */
    private void refreshBookList() {
        // Returns once release has set bookList to null. The first call creates and attaches the
        // adapter with this bookList and posts another refresh 200 ms later; later calls only
        // notify the adapter.
        if (bookList == null) return;
        if (shelfAdapter == null) {
            shelfAdapter = new BookShelfAdapter(context, bookList, this);
            bookListView.setAdapter(shelfAdapter);
            handler.sendEmptyMessageDelayed(MSG_REFRESH_BOOKS, 200);
        } else
            shelfAdapter.notifyDataSetChanged();
    }
    /**
     * 打开配音课程
     */
    private void openDubChapter(Book book) {
        Intent intent = new Intent(context, DubChapterActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("book", book);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 打开课程
     */
    public void openBook(Book current) {
        if (current == null) return;
        // The trailing add item opens the store the same way as the header button.
        if (current.isAddButton()) //加号图标
        {
            onHeadRightClick();
            return;
        }
        //1.视频点播
        if (current.getType() == 2) {
            // Sets the shared flag so onResume reloads the local book list when the user comes
            // back.
            BookDownloadService.isMessageHandled = true;
            openVodChapter(current);
            return;
        }
        //2.家庭教育
        else if (current.getType() == 5 &&
                NetworkUtils.isNetworkAvailable(context)) {
            openHomeEducation(current);
            return;
        }
        //3.测试题
        else if (current.getType() == 3) {
            openTestChapter(current);
            return;
        }
        //4.配音
        else if (current.getType() == 6) {
            openDubChapter(current);
            return;
        }
        //5.点读
        else if (current.getType() == 1) {
            BookDownloadService.isMessageHandled = true;
            //点读->英语
            if (current.getSubjectId() == 3) {
                openEnglishBook(current);
            }
            //点读->语文
            else if (current.getSubjectId() == 8) {
                openYuWenBook(current);
            }
        }

    }


    /**
     * 修改图书文件路径
     */
    private void fixZipPath(Book book) {
        // Acts only when the download URL contains ".zip" in any case. Example: book id 42 with
        // URL ending in b42.zip gets file type .zip and path download root/.42/b42.zip; a trial
        // book ("y") uses the image directory instead, and the folder is created now.
        if (book == null) return;
        if (StringUtils.isNotEmpty(book.getDownloadUrl()) &&
                book.getDownloadUrl().toLowerCase().contains(".zip")) {
            book.setFileType(".zip");
            String unzipName = book.getDownloadUrl().substring(book.getDownloadUrl().lastIndexOf("/") + 1);
            String inPath = StorageUtils.getDownloadRoot() + File.separator + "." + book.getBookId();
            if (book.getTrial().equals("y"))
                inPath = StorageUtils.getImageDir() + File.separator + "." + book.getBookId();
            book.setFilePath(inPath + File.separator + unzipName);
            FileUtils.makeDirs(inPath);
        }
    }



    /**
     * 检查图书文件信息
     */
    private boolean checkUnzipped(Book book) {
        // True only for a zip book whose archive file is gone but whose folder already holds a
        // "page" entry; the book is then saved for the stored uid and marked downloaded. Every
        // other case, including an archive still present, returns false.
        if (book == null || book.getFileType() == null) return false;
        if (book.getFileType().equals(".zip")) {
            File bookFile = new File(book.getFilePath());
            //没有压缩包
            if (!bookFile.exists()) {
                File unzipFile = bookFile.getParentFile();
                String zipFolder = unzipFile.getAbsolutePath();
                File pageFile = new File(zipFolder + File.separator + "page");
                //page文件存在
                if (pageFile.exists()) {
                    String uid = PreferenceHelper.getInstance().getString("uid");
                    BookDao.save(book.getBookId(), uid, ".zip", book.getDownloadUrl());
                    BookDao.markDownloaded(book.getBookId());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 下载课程
     */
    public void downloadCourse(Book book) {
        if (book == null) return;
        boolean connected = NetworkUtils.isNetworkAvailable(context);
        // Offline a book with a download address is marked stopped (4) so it shows as
        // resumable; one without asks for its address on the next tap.
        if (!connected) {
            ToastUtil.show(context, R.drawable.tips_warning, "请连接网络");
            if (StringUtils.isNotEmpty(book.getDownloadUrl()))
                book.setDownloadState(4);
            refreshBookList();
            return;
        }
        // The path is fixed before branching. State 2 or 3 pauses the download, state 4 resumes
        // it, and any other state asks the server for a download address.
        fixZipPath(book);
        if (book.getDownloadState() == 2 || book.getDownloadState() == 3) {
            stopDownloadAt(book.getPosition());
        }
        else if (book.getDownloadState() == 4) {
            continueDownloadAt(book.getPosition());
        }//请求下载地址
        else {
            // downloadBook holds the single book whose address request is in flight; the callbacks
            // below act on whatever book it holds when the reply arrives.
            downloadBook = book;
            String bookID = downloadBook.getBookId();
            String uid = PreferenceHelper.getInstance().getString("uid");
            String sid = PreferenceHelper.getInstance().getString("sid");
            String nonce = String.valueOf(new Random().nextLong());
            RequestConfig config = MyApplication.getAppInfo(nonce);

            final DownloadUrlRequest downloadUrlReq = new DownloadUrlRequest(config, uid, sid, bookID);
            HttpClient.execute(downloadUrlReq.buildUrl(), TAG, new HttpCallback() {
                @Override
                public void onFailure(Call call, Exception e) {
                    if (!call.isCanceled()) //不是主动取消的情况下
                    {
                        downloadBook = null;
                        ToastUtil.show(context, R.drawable.tips_error, "下载课本失败，请重试");
                    }
                }

                @Override
                public void onSuccess(String result) {
                    JSONObject json = downloadUrlReq.parseResponse(result);
                    if (json != null) {
                        //获取压缩包地址成功
                        int status = json.optInt("downloadStatus");
                        // downloadStatus 1 means the address is available; any other value only
                        // shows the not-yet-opened toast.
                        if (status == 1) {
                            if (downloadBook != null) {
                                downloadBook.setDownloadUrl(json.optString("downloadURL"));
                                // Trial books take "downloadURL_try" in place of "downloadURL".
                                if (downloadBook.getTrial().equals("y"))
                                    downloadBook.setDownloadUrl(json.optString("downloadURL_try"));
                                Logger.info(TAG, "下载地址：" + downloadBook.getDownloadUrl());
                                // The path is recomputed now that the URL is known; an already
                                // extracted book is marked state 1 and no download starts.
                                fixZipPath(downloadBook);
                                if (checkUnzipped(downloadBook)) {
                                    downloadBook.setDownloadState(1);
                                    refreshBookList();
                                    ToastUtil.show(context, R.drawable.tips_smile, "已下载");
                                } else downloadManager.startDownload(downloadBook);//将图书插入下载队列
                            } else {
                                downloadBook = null;
                                ToastUtil.show(context, R.drawable.tips_error, "下载失败");
                            }
                        }
                        //未开通
                        else ToastUtil.show(context, R.drawable.tips_warning, "暂未开通");
                    } else {
                        downloadBook = null;
                        ToastUtil.show(context, R.drawable.tips_error, "下载失败");
                    }
                }
            });
        }
    }

    /**
     * 点击课程“免费更新”标识
     */
    public void confirmFreeUpdate(final Book book) {
        // On confirm, downloadManager.delete runs for the book and a list refresh is posted;
        // cancel only dismisses.
        AlertDialog.Builder builder =new AlertDialog.Builder(activity);
        builder.setMessage("点击确定后，可以更新课件且不需要再付费。");
        builder.setTitle("温馨提示");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloadManager.delete(book);
                handler.sendEmptyMessage(MSG_REFRESH_BOOKS);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }


    /**
     * 从本地数据库获取课本信息
     */
    private void loadLocalBooks() {
        Logger.info(TAG, "从本地读取课程数据");
        // Cleared in place rather than replaced, so an adapter already given this list sees the
        // new contents.
        if (bookList != null)
            bookList.clear();
        // An empty uid skips the per-user books, leaving only the last-opened lookup and the
        // fallback below.
        String uid = PreferenceHelper.getInstance().getString("uid");

        //1.查找最近使用过的课本
        String lastOpenID = PreferenceHelper.getInstance().getString("lastOpenBook");
        if (StringUtils.isNotEmpty(lastOpenID)) {
            // The last-opened book goes first. listBooks excludes its id, so it is not listed
            // twice.
            Book lastOpenBook = BookUserDao.findBook(uid, lastOpenID);//(uid,bid)匹配
            if (lastOpenBook != null) {
                // Reset to 0 so an earlier state does not carry over when BookDao has no record;
                // otherwise state, file type and URL come from BookDao.
                lastOpenBook.setDownloadState(0); //设置为默认
                Book book = BookDao.find(lastOpenBook.getBookId());
                if (book != null)
                {
                    lastOpenBook.setDownloadState(book.getDownloadState());
                    lastOpenBook.setFileType(book.getFileType());
                    lastOpenBook.setDownloadUrl(book.getDownloadUrl());
                }
                // The status text is the last study date from StudyHistoryDao.
                String studyDate = StudyHistoryDao.getStudyDate(lastOpenBook.getBookId());
                lastOpenBook.setStatusText(studyDate);
                bookList.add(lastOpenBook);
            }
        }

        //2.查找用户课本数据库是否有该用户课本
        if (!uid.equals("")) {
            List<Book> userBooks = BookUserDao.listBooks(uid, lastOpenID);
            if (userBooks != null && userBooks.size() > 0) {
                for (Book book : userBooks) {
                    if (book != null) {
                        book.setDownloadState(0); //设置为默认
                        Book info = BookDao.find(book.getBookId());
                        if (info != null) {
                            book.setDownloadState(info.getDownloadState());
                            book.setFileType(info.getFileType());
                            book.setDownloadUrl(info.getDownloadUrl());
                        }
                        String studyDate = StudyHistoryDao.getStudyDate(book.getBookId());
                        book.setStatusText(studyDate);
                    }
                    bookList.add(book);
                }
            }
        }

        //3.列表为空时读取保存的课本
        if (bookList.size() < 1) {
            List<Book> builtinBooks = BookDatabase.getAll();
            if (builtinBooks != null && builtinBooks.size() > 0) {
                for (Book book : builtinBooks) {
                    if (book != null) {
                        Book info = BookDao.find(book.getBookId());
                        if (info != null) {
                            book.setDownloadState(info.getDownloadState());
                            book.setFileType(info.getFileType());
                            book.setDownloadUrl(info.getDownloadUrl());
                        }
                        String studyDate = StudyHistoryDao.getStudyDate(book.getBookId());
                        book.setStatusText(studyDate);
                        bookList.add(book);
                    }
                }
            }
        }
        // The add button is always the last item. So a size above 1 below means at least one real
        // book; otherwise the loading view stays, the list is not shown, and an adapter already
        // attached is told that its list changed.
        Book addBook = new Book();
        addBook.setAddButton(true);
        bookList.add(addBook);
        // The pull-to-refresh spinner is stopped on every path through this method.
        bookListView.stopRefresh();
        if (bookList != null && bookList.size() > 1) {
            if (loadingView.getDrawable() instanceof AnimationDrawable) {
                AnimationDrawable ad = (AnimationDrawable) loadingView.getDrawable();
                ad.stop();
            }
            loadingView.setVisibility(View.GONE);
            bookListView.setVisibility(View.VISIBLE);
            refreshBookList();
        } else if (shelfAdapter != null) {
            shelfAdapter.notifyDataSetChanged();
        }
        //判断是否要升级APP
        if (AppPrefs.needUpdate(10, "app_update")) {
            Beta.checkUpgrade();
            AppPrefs.markUpdated("app_update");
        }
    }

    /**
     * 开启加载动画
     */
    private void startLoadingAnimation() {
        // Only an AnimationDrawable is started; any other drawable stays still.
        if (loadingView.getDrawable() instanceof AnimationDrawable) {
            AnimationDrawable ad = (AnimationDrawable) loadingView.getDrawable();
            ad.start();
        }
    }

    /**
     * 发送课程列表请求
     */
    private void fetchUserBooks() {
        // Offline it does nothing, not even stop a pull-to-refresh spinner.
        boolean connected = NetworkUtils.isNetworkAvailable(context);
        if (connected) {
            startLoadingAnimation();

            String uid = PreferenceHelper.getInstance().getString("uid");
            String sid = PreferenceHelper.getInstance().getString("sid");
            String nonce = String.valueOf(new Random().nextLong());
            RequestConfig config = MyApplication.getAppInfo(nonce);
            final BookListRequest request = new BookListRequest(config, uid, sid);
            HttpClient.execute(request.buildUrl(), TAG, new HttpCallback() {
                @Override
                public void onFailure(Call call, Exception e) {
                    // A cancelled call does nothing; any other failure, like an unparseable
                    // response, falls back to the local databases.
                    if (!call.isCanceled()) //不是主动取消的情况下
                    {
                        Logger.error(TAG, "获取用户课本数据失败");
                        loadLocalBooks();
                    }
                }

                @Override
                public void onSuccess(String result) {
                    Map<String, Object> map = request.parseResponse(result);
                    if (map != null) {
                        // parseResponse must put a non-null "code" string in the map, since a
                        // switch on a null String throws NullPointerException.
                        String code = (String) map.get("code");
                        switch (code) {
                            case "200":
                                //重置标志
                                AppPrefs.markUpdated("user_book_update");
                                //清理旧数据
                                String oldUID = PreferenceHelper.getInstance().getString("uid");
                                if (!oldUID.equals(""))
                                    BookUserDao.deleteUserBooks(oldUID);
                                BookDatabase.clear();
                                //写入新数据
                                List<Book> books = (List<Book>) map.get("books");
                                if (books != null) {
                                    for (Book book : books) {
                                        BookDatabase.insert(book);
                                        // Only non-trial books ("n") with a non-empty id are
                                        // linked to the user; trial books live only in
                                        // BookDatabase, which loadLocalBooks reads only when no
                                        // user book was found.
                                        if (!book.getBookId().equals("") &&
                                                !oldUID.equals("") &&
                                                book.getTrial().equals("n"))
                                            BookUserDao.saveBookUser(oldUID, book.getBookId());
                                    }
                                }
                                loadLocalBooks();
                                break;
                            case "1":
                                // Code "1": a 5000 ms warning toast, a browser page when one can
                                // open it, and an app exit posted for 8000 ms later.
                                ToastUtil.show(context, R.drawable.tips_error, "请安装正版软件", 5000);
                                if (NetworkUtils.isNetworkAvailable(context)) {
                                    Uri uri = Uri.parse("http://www.edu-app.example");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    // resolveActivity avoids ActivityNotFoundException when no app
                                    // can handle the view intent.
                                    if (intent.resolveActivity(context.getPackageManager()) != null)
                                        startActivity(intent);
                                }
                                handler.sendEmptyMessageDelayed(MSG_EXIT_APP, 8000);
                                break;
                            default:
                                // Any other code shows the server's "msg" text and leaves the list
                                // as it is.
                                ToastUtil.show(context, R.drawable.tips_error, (String) map.get("msg"));
                                break;
                        }
                    } else {
                        Logger.error(TAG, "获取用户课本数据失败");
                        loadLocalBooks();
                    }
                }
            });
        }
    }


    /**
     * 注册接收下载更新的广播
     */
    private void registerDownloadReceiver() {
        // The receiver is created once and then registered again on each resume for the
        // "com.downloadUpdate" action.
        if (downloadReceiver == null)
            downloadReceiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.downloadUpdate");
        // An IllegalArgumentException from registration is printed, not thrown.
        try {
            // RECEIVER_NOT_EXPORTED, available from API 33 (TIRAMISU), stops other apps from
            // delivering this action to the receiver; older versions use the overload without
            // flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                activity.registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else
                activity.registerReceiver(downloadReceiver, filter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * 撤销接收下载更新的广播
     */
    private void unregisterDownloadReceiver() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, caught
        // here; the field is then nulled, so the second call from release after onPause skips this
        // block.
        if (activity != null && downloadReceiver != null) {
            try {
                activity.unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        downloadReceiver = null;
    }

    /**
     * 停止指定位置课本的下载
     */
    private void stopDownloadAt(int position) {
        // Sets state 4, pauses the download and posts a refresh; position is the book's index in
        // bookList.
        if (bookList != null && !bookList.isEmpty()) {
            Book book = bookList.get(position);
            book.setDownloadState(4);
            downloadManager.pause(book);
            handler.sendEmptyMessage(MSG_REFRESH_BOOKS);
        }
    }

    /**
     * 继续指定位置课本的下载
     */
    private void continueDownloadAt(int position) {
        // Sets state 2, resumes the download and posts a refresh, mirroring stopDownloadAt.
        if (bookList != null && !bookList.isEmpty()) {
            Book book = bookList.get(position);
            book.setDownloadState(2);
            downloadManager.resume(book);
            handler.sendEmptyMessage(MSG_REFRESH_BOOKS);
        }
    }

    /**
     * 将下载队列中的课程状态重置为需要下载
     */
    private void resetDownloadStates() {
        // Marks every listed book whose id is in DownloadQueue as state 4 so it shows as
        // resumable. Any exception while iterating is printed and swallowed.
        if (downloadManager == null || bookList == null) return;
        try {
            for (Book queue : DownloadQueue.getQueue()) {
                if (bookList == null || bookList.isEmpty()) continue;
                for (Book b : bookList) {
                    if (queue.getBookId().equals(b.getBookId())) {
                        b.setDownloadState(4);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 广播接收器类,接收下载状态
     */
    public class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // "cmd" defaults to 0, which matches no case; "position" defaults to -1, which is
            // rejected below.
            int downloadCMD = intent.getIntExtra("cmd", 0);
            int downloadPercent = intent.getIntExtra("percent", 0);
            int downloadPosition = intent.getIntExtra("position", -1);

            // The position is the book's index in bookList when its download began; a missing or
            // out-of-range one is dropped. The list may have been rebuilt since, so the book with
            // the broadcast's "bookID" is taken where it is listed now.
            if (bookList == null || downloadPosition < 0) return;
            if (bookList.size() <= downloadPosition) return;
            Book b = bookList.get(downloadPosition);
            String bookId = intent.getStringExtra("bookID");
            for (Book listed : bookList) {
                if (listed != null && listed.getBookId() != null && listed.getBookId().equals(bookId)) b = listed;
            }
            // A null entry at the position with no id match is ignored.
            if (b == null) return;
            // Each cmd sets a state: 1 done gives state 1 and a delayed toast, 2 progress gives 2,
            // 5 unzipping gives 5, 6 failed pauses and gives 4, 9 unzip failed gives 4 and
            // deletes.
            switch (downloadCMD) {
                case 1://下载完成
                    Logger.info(TAG, "下载完成");
                    b.setDownloadState(1);
                    // The completion toast and refresh come 5000 ms later; each completion posts
                    // its own message.
                    handler.sendEmptyMessageDelayed(MSG_DOWNLOAD_DONE, 5000);
                    break;
                case 2://下载进度
                    b.setProgress(downloadPercent);
                    b.setDownloadState(2);
                    handler.sendEmptyMessage(MSG_REFRESH_BOOKS);
                    break;
                case 5://解压中
                    Logger.info(TAG, "解压中");
                    b.setDownloadState(5);
                    handler.sendEmptyMessage(MSG_REFRESH_BOOKS);
                    break;
                case 6://下载失败
                    Logger.error(TAG, "下载失败");
                    downloadManager.pause(b);
                    b.setDownloadState(4);
                    handler.sendEmptyMessage(MSG_REFRESH_BOOKS);
                    break;
                case 7:
                    // resetDownloadStates reads DownloadQueue, so it runs before cancelAll.
                    resetDownloadStates();
                    downloadManager.cancelAll();
                    handler.sendEmptyMessage(MSG_REFRESH_BOOKS);
                    break;
                case 9://解压失败
                    Logger.error(TAG, "解压失败");
                    b.setDownloadState(4);
                    downloadManager.delete(b);
                    handler.sendEmptyMessage(MSG_REFRESH_BOOKS);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 静态内部类处理消息
     */
    private static class WeakHandler extends Handler {
        /**
         * A weak reference lets the fragment be collected while messages are still pending; each
         * message checks it again.
         */
        private final WeakReference<BookShelfFragment> fragmentRef;

        public WeakHandler(BookShelfFragment fragmentInstance) {
            // The no-argument Handler constructor binds to the Looper of the thread that builds
            // the fragment, the thread these messages then run on.
            fragmentRef = new WeakReference<>(fragmentInstance);
        }

        @Override
        public void handleMessage(Message msg) {
            System.out.println(msg);
            // Once the fragment is collected every message is dropped, including MSG_EXIT_APP,
            // which does not use the fragment.
            if (fragmentRef.get() == null) return;
            switch (msg.what) {
                case MSG_REFRESH_BOOKS:
                    fragmentRef.get().refreshBookList();
                    break;
                case MSG_AUTO_SCROLL:
                    fragmentRef.get().autoScrollRecommend();
                    break;
                case MSG_EXIT_APP:
                    MyApplication.exitApp();
                    break;
                case MSG_DOWNLOAD_DONE:
                    fragmentRef.get().onDownloadComplete();
                    break;
                default:
                    break;
            }
        }
    }
}
