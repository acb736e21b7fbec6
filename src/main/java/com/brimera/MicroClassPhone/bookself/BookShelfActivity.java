/*
 * Shelf screen with four tabs: a course list built from local databases and the server, tool and
 * audio grids that open other screens, and a profile panel for login, nickname, avatar and account
 * actions. On start, checkUpdatesAndLoad may refresh the grade catalogue. refreshLoginState then
 * sets the global login flag and fills bookList through fetchUserBooks when online or
 * loadLocalBooks when offline. Download taps go through startBookDownload to DownloadController.
 * DownloadReceiver turns progress broadcasts into book states on the shared bookList and posts
 * MSG_REFRESH to the handler so the adapter redraws. The receiver is registered in onResume and
 * dropped in onPause, and release tears down downloads and lists on destroy.
 */
package com.brimera.MicroClassPhone.bookself;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;
import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.book.download.BookDownloadService;
import com.brimera.MicroClassPhone.book.download.DownloadController;
import com.brimera.MicroClassPhone.book.download.DownloadQueue;
import com.brimera.MicroClassPhone.book.english.EnglishActivity;
import com.brimera.MicroClassPhone.book.yuwen.YuWenActivity;
import com.brimera.MicroClassPhone.bookself.adapter.BookShelfAdapter;
import com.brimera.MicroClassPhone.bookself.api.BookListRequest;
import com.brimera.MicroClassPhone.bookself.api.DownloadUrlRequest;
import com.brimera.MicroClassPhone.bookself.request.DeleteAccountRequest;
import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.data.store.BookDao;
import com.brimera.MicroClassPhone.data.store.BookDatabase;
import com.brimera.MicroClassPhone.database.BookUserDao;
import com.brimera.MicroClassPhone.database.StudyHistoryDao;
import com.brimera.MicroClassPhone.database.UserDao;
import com.brimera.MicroClassPhone.database.UserInfo;
import com.brimera.MicroClassPhone.dub.DubChapterActivity;
import com.brimera.MicroClassPhone.goods.GoodsStoreActivity;
import com.brimera.MicroClassPhone.login.LoginActivity;
import com.brimera.MicroClassPhone.login.RegisterActivity;
import com.brimera.MicroClassPhone.main.ApiPaths;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.brimera.MicroClassPhone.main.grade.GradeListLoader;
import com.brimera.MicroClassPhone.main.ui.WebViewActivity;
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
import com.brimera.MicroClassPhone.user.CropImageActivity;
import com.brimera.MicroClassPhone.user.UserCouseHistoryActivity;
import com.brimera.MicroClassPhone.user.request.AvatarRequest;
import com.brimera.MicroClassPhone.vod.VODChapterActivity;
import com.base.BaseActivity;
import com.base.PreferenceHelper;
import com.net.http.HttpCallback;
import com.net.http.HttpClient;
import com.net.http.HttpRequest;
import com.net.http.RequestConfig;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tencent.bugly.beta.Beta;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.util.BitmapLoader;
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
 * The BaseActivity hooks do all the set-up. initData reads views found in initView and ends in
 * checkUpdatesAndLoad, which fills the bookList and downloadManager made in initPresenter, so
 * those hooks must have run before initData.
 */
public class BookShelfActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Sent with an 8000 ms delay when the book-list reply carries code "1". WeakHandler answers it
	 * by exiting the app.
	 */
	private static final int MSG_LOGOUT = 2;
	/**
	 * Handled by WeakHandler as a call to refreshBookList. It is posted after every download-state
	 * change so the adapter redraws the affected row.
	 */
	public static final int MSG_REFRESH = 500;
	/**
	 * Posted 5000 ms after a download-complete broadcast. WeakHandler answers it with
	 * onDownloadComplete, which toasts and then redraws.
	 */
	public static final int MSG_DOWNLOAD_DONE = 600;
	/**
	 * Holds the activity only through a weak reference, so delayed messages such as the 8-second
	 * logout do not keep a finished activity reachable. release removes every pending message.
	 */
	private final Handler handler = new WeakHandler(this);
	private XListView bookListView;
	private TextView toolText, courseText, audioText, parentText;
	private TextView loginText, deleteText, nickNameText, mobileText, titleText;
	private View toolView, audioView, parentView;
	private ImageView headRightIcon, avatarView;
	// 课程
	private List<Book> courseList;
	/**
	 * Backing list of the shelf adapter. DownloadReceiver, pauseDownload and resumeDownload read
	 * it by position. After loadLocalBooks its last entry is the add-button footer. It is null
	 * after release, and each method that reads it tests for null first.
	 */
	private List<Book> bookList;
	// 课本
	private Book pendingBook;
	private BookShelfAdapter bookAdapter;
	/**
	 * Created in initPresenter. release cancels and releases it and then sets it to null.
	 */
	private DownloadController downloadManager;
	/**
	 * Created lazily in registerDownloadReceiver. Every unregister sets it back to null, so each
	 * onResume registers a new instance.
	 */
	private DownloadReceiver downloadReceiver;
	/**
	 * Holds the dialog text as a field because the server callback in saveNickname writes it to
	 * the view and to preferences after the request returns.
	 */
	private String inputNickname;
	/**
	 * Built on demand by showLoading. hideLoading sets it to null after dismissing it, so the next
	 * showLoading creates a new dialog.
	 */
	private LoadingDialog dialog;

	@Override
	public void hideLoading() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * The order of steps matters. Pending handler messages are removed first, so none runs against
	 * a half-released activity. syncDownloadStatus returns early unless both downloadManager and
	 * bookList are non-null, so it has to run before they are nulled. It marks the queued books
	 * paused before cancelAll stops their tasks.
	 */
	public void release() {
		handler.removeCallbacksAndMessages(null);
		unregisterDownloadReceiver();
		syncDownloadStatus();
		if (downloadManager != null) {
			downloadManager.cancelAll();
			downloadManager.release();
		}
		downloadManager = null;
		downloadReceiver = null;
		if (courseList != null) {
			courseList.clear();
		}
		courseList = null;
		if (bookList != null) {
			bookList.clear();
		}
		bookList = null;
		Logger.info(tag, "release BookShelfActivity");
	}

	@Override
	protected void initPresenter() {
		// bookList is created once and kept. loadLocalBooks clears and refills this same list
		// object, so the adapter built around it stays bound to it across reloads.
		bookList = new ArrayList<Book>();
		downloadManager = new DownloadController(activity);
	}

	@Override
	protected void initData() {
		// Pull-to-refresh is on and load-more is off, which matches the empty onLoadMore below.
		bookListView.setPullRefreshEnable(true);
		bookListView.setPullLoadEnable(false);
		titleText.setText("我的课程");
		headRightIcon.setVisibility(View.VISIBLE);
		headRightIcon.setImageResource(R.drawable.title_btn_goods);
		// Starts the load chain: a catalogue update if one is due, then the login check, then the
		// book list.
		checkUpdatesAndLoad();
	}

	@Override
	protected void initListener() {
		headRightIcon.setOnClickListener(this);
		courseText.setOnClickListener(this);
		toolText.setOnClickListener(this);
		audioText.setOnClickListener(this);
		parentText.setOnClickListener(this);
		bookListView.setRefreshListener(new XListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refresh is refused while DownloadQueue holds any book. stopRefresh still runs so
				// the pull header closes.
				if (DownloadQueue.getQueue().size() > 0) {
					bookListView.stopRefresh();
					return;
				}
				// Online, the refresh asks the server, whose reply ends in loadLocalBooks.
				// Offline, it reads the local databases directly.
				if (NetworkUtils.isNetworkAvailable(activity)) {
					fetchUserBooks();
				} else {
					bookListView.stopRefresh();
					loadLocalBooks();
				}
			}

			@Override
			public void onLoadMore() {

			}
		}, new String[]{"500"});
	}

	@Override
	protected void initView() {
		headRightIcon = (ImageView) findViewById(R.id.head_right);
		titleText = (TextView) findViewById(R.id.head_title);
		toolText = (TextView) findViewById(R.id.toolText);
		courseText = (TextView) findViewById(R.id.courseText);
		audioText = (TextView) findViewById(R.id.audioText);
		parentText = (TextView) findViewById(R.id.parentText);
		bookListView = (XListView) findViewById(R.id.bookListView);
		// The layout is shared with BookShelfFragment, which has no parents' tab: shown here.
		audioText.setVisibility(View.VISIBLE);
		parentText.setVisibility(View.VISIBLE);
	}

	@Override
	public void initWindow() {
		setContentView(R.layout.bookshelf_activity_main);
	}

	@Override
	protected void initArgs(Bundle savedInstanceState) {

	}

	@Override
	public void showLoading() {
		if (dialog == null) {
			dialog = new LoadingDialog(activity);
		}
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	/**
	 * The tool grid is inflated into contentContainer on the first call only, and each cell's
	 * click is routed to onClick. Later calls only switch visibility. All four tab methods follow
	 * one pattern: hide the other panels that exist, show their own, and swap icons and text
	 * colours so the chosen tab alone looks selected.
	 */
	private void showToolTab() {
		titleText.setText("学习工具");
		if (toolView == null) {
			LayoutInflater inflater = LayoutInflater.from(this);
			ViewGroup parentView = (ViewGroup) findViewById(R.id.contentContainer);
			// The view is inflated with a null parent and then added. Because of this, layout
			// attributes on the XML root are not resolved against the container.
			toolView = inflater.inflate(R.layout.bookshelf_tool_layout, null);
			parentView.addView(toolView);

			View pinyinView = toolView.findViewById(R.id.pinyinView);
			View cidianView = toolView.findViewById(R.id.cidianView);
			View tingxieView = toolView.findViewById(R.id.tingxieView);
			View zuowenView = toolView.findViewById(R.id.zuowenView);
			View testView = toolView.findViewById(R.id.testView);
			View mathView = toolView.findViewById(R.id.mathView);
			View dubView = toolView.findViewById(R.id.dubView);
			View abcView = toolView.findViewById(R.id.abcView);
			View guoView = toolView.findViewById(R.id.guoView);
			guoView.setVisibility(View.VISIBLE);

			pinyinView.setOnClickListener(this);
			cidianView.setOnClickListener(this);
			tingxieView.setOnClickListener(this);
			zuowenView.setOnClickListener(this);
			testView.setOnClickListener(this);
			mathView.setOnClickListener(this);
			dubView.setOnClickListener(this);
			abcView.setOnClickListener(this);
			guoView.setOnClickListener(this);
		}
		// INVISIBLE rather than GONE, so the list keeps its place in the layout under the tool
		// panel.
		bookListView.setVisibility(View.INVISIBLE);
		if (audioView != null) {
			audioView.setVisibility(View.INVISIBLE);
		}
		if (parentView != null) {
			parentView.setVisibility(View.INVISIBLE);
		}
		toolView.setVisibility(View.VISIBLE);
		// setCompoundDrawables draws nothing for a drawable without bounds. Each icon therefore
		// gets bounds equal to its minimum width and height before it is set.
		Drawable drawable = getResources().getDrawable(
				R.drawable.tab_tool_selected);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		toolText.setCompoundDrawables(null, drawable, null, null);
		toolText.setTextColor(getResources().getColor(
				R.color.main_tab_text_selected));
		// Course
		drawable = getResources().getDrawable(R.drawable.tab_course_normal);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		courseText.setCompoundDrawables(null, drawable, null, null);
		courseText.setTextColor(getResources().getColor(R.color.black));
		// Audio
		drawable = getResources().getDrawable(R.drawable.tab_audio_normal);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		audioText.setCompoundDrawables(null, drawable, null, null);
		audioText.setTextColor(getResources().getColor(R.color.black));
		// Parent
		drawable = getResources().getDrawable(R.drawable.tab_parent_normal);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		parentText.setCompoundDrawables(null, drawable, null, null);
		parentText.setTextColor(getResources().getColor(R.color.black));
	}

	/**
	 * Same lazy inflate-and-toggle pattern as showToolTab, here for the audio and video cells.
	 */
	private void showAudioTab() {
		titleText.setText("课外视听");
		if (audioView == null) {
			LayoutInflater inflater = LayoutInflater.from(this);
			ViewGroup parentView = (ViewGroup) findViewById(R.id.contentContainer);
			audioView = inflater.inflate(R.layout.bookshelf_audio_layout, null);
			parentView.addView(audioView);

			View huibenView = audioView.findViewById(R.id.huibenView);
			View guoxueView = audioView.findViewById(R.id.guoxueView);
			View songView = audioView.findViewById(R.id.songView);
			View sssView = audioView.findViewById(R.id.sssView);
			View alphaView = audioView.findViewById(R.id.alphaView);
			View wallyView = audioView.findViewById(R.id.wallyView);

			huibenView.setOnClickListener(this);
			guoxueView.setOnClickListener(this);
			songView.setOnClickListener(this);
			sssView.setOnClickListener(this);
			alphaView.setOnClickListener(this);
			wallyView.setOnClickListener(this);
		}
		bookListView.setVisibility(View.INVISIBLE);
		if (toolView != null) {
			toolView.setVisibility(View.INVISIBLE);
		}
		if (parentView != null) {
			parentView.setVisibility(View.INVISIBLE);
		}
		audioView.setVisibility(View.VISIBLE);
		Drawable drawable = getResources().getDrawable(
				R.drawable.tab_audio_selected);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		audioText.setCompoundDrawables(null, drawable, null, null);
		audioText.setTextColor(getResources().getColor(
				R.color.main_tab_text_selected));
		// My Course
		drawable = getResources().getDrawable(R.drawable.tab_course_normal);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		courseText.setCompoundDrawables(null, drawable, null, null);
		courseText.setTextColor(getResources().getColor(R.color.black));
		// Tools
		drawable = getResources().getDrawable(R.drawable.tab_tool_normal);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		toolText.setCompoundDrawables(null, drawable, null, null);
		toolText.setTextColor(getResources().getColor(R.color.black));
		// Parent
		drawable = getResources().getDrawable(R.drawable.tab_parent_normal);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		parentText.setCompoundDrawables(null, drawable, null, null);
		parentText.setTextColor(getResources().getColor(R.color.black));
	}

	/**
	 * Nothing is inflated here because bookListView belongs to the main layout. The method only
	 * hides whichever other panels already exist and restyles the tabs.
	 */
	private void showCourseTab() {
		titleText.setText("我的课程");
		if (toolView != null) {
			toolView.setVisibility(View.INVISIBLE);
		}
		if (audioView != null) {
			audioView.setVisibility(View.INVISIBLE);
		}
		if (parentView != null) {
			parentView.setVisibility(View.INVISIBLE);
		}
		bookListView.setVisibility(View.VISIBLE);
		Drawable drawable = getResources().getDrawable(
				R.drawable.tab_course_selected);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		courseText.setCompoundDrawables(null, drawable, null, null);
		courseText.setTextColor(getResources().getColor(
				R.color.main_tab_text_selected));
		// Tools
		drawable = getResources().getDrawable(R.drawable.tab_tool_normal);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		toolText.setCompoundDrawables(null, drawable, null, null);
		toolText.setTextColor(getResources().getColor(R.color.black));
		// Audio
		drawable = getResources().getDrawable(R.drawable.tab_audio_normal);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		audioText.setCompoundDrawables(null, drawable, null, null);
		audioText.setTextColor(getResources().getColor(R.color.black));
		// Parent
		drawable = getResources().getDrawable(R.drawable.tab_parent_normal);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		parentText.setCompoundDrawables(null, drawable, null, null);
		parentText.setTextColor(getResources().getColor(R.color.black));
	}

	/**
	 * Unlike the other panels, this one keeps its child views in fields: avatar, nickname, mobile,
	 * login and delete texts. onClick, onActivityResult, deleteAccount and updateProfileView write
	 * to those fields, so their paths rely on this tab having been opened at least once.
	 */
	private void showParentTab() {
		titleText.setText("家长中心");
		if (parentView == null) {
			LayoutInflater inflater = LayoutInflater.from(this);
			// Named parentView0 so that the field parentView, assigned just below, is not shadowed
			// the way a local parentView shadows it in showToolTab and showAudioTab.
			ViewGroup parentView0 = (ViewGroup) findViewById(R.id.contentContainer);
			parentView = inflater.inflate(R.layout.bookshelf_parent_layout,
					null);
			parentView0.addView(parentView);

			avatarView = (ImageView) parentView.findViewById(R.id.avatarImageView);
			nickNameText = (TextView) parentView.findViewById(R.id.nickNameText);
			mobileText = (TextView) parentView.findViewById(R.id.mobileText);
			View storeView = parentView.findViewById(R.id.storeView);
			View buyView = parentView.findViewById(R.id.buyView);
			View shareView = parentView.findViewById(R.id.shareView);
			View privacyView = parentView.findViewById(R.id.privacyView);
			View pswView = parentView.findViewById(R.id.pswView);
			View kefuView = parentView.findViewById(R.id.kefuView);
			loginText = (TextView) parentView.findViewById(R.id.loginText);
			deleteText = (TextView) parentView.findViewById(R.id.deleteText);

			storeView.setOnClickListener(this);
			buyView.setOnClickListener(this);
			shareView.setOnClickListener(this);
			pswView.setOnClickListener(this);
			privacyView.setOnClickListener(this);
			kefuView.setOnClickListener(this);
			loginText.setOnClickListener(this);
			avatarView.setOnClickListener(this);
			nickNameText.setOnClickListener(this);
			deleteText.setOnClickListener(this);
		}
		bookListView.setVisibility(View.INVISIBLE);
		if (toolView != null) {
			toolView.setVisibility(View.INVISIBLE);
		}
		if (audioView != null) {
			audioView.setVisibility(View.INVISIBLE);
		}
		parentView.setVisibility(View.VISIBLE);
		Drawable drawable = getResources().getDrawable(
				R.drawable.tab_parent_selected);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		parentText.setCompoundDrawables(null, drawable, null, null);
		parentText.setTextColor(getResources().getColor(
				R.color.main_tab_text_selected));
		// Audio
		drawable = getResources().getDrawable(R.drawable.tab_audio_normal);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		audioText.setCompoundDrawables(null, drawable, null, null);
		audioText.setTextColor(getResources().getColor(R.color.black));
		// Course
		drawable = getResources().getDrawable(R.drawable.tab_course_normal);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		courseText.setCompoundDrawables(null, drawable, null, null);
		courseText.setTextColor(getResources().getColor(R.color.black));
		// Tools
		drawable = getResources().getDrawable(R.drawable.tab_tool_normal);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		toolText.setCompoundDrawables(null, drawable, null, null);
		toolText.setTextColor(getResources().getColor(R.color.black));
		// 用户头像,昵称
		updateProfileView();
	}

	/**
	 * The positive button shares to scene 1 and the negative button to scene 0. Either button
	 * first dismisses the dialog.
	 */
	private void showShareDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("1.点击下面按钮，分享到微信群或朋友圈；\n2.将分享后的界面截图发送至微信号12345678900，联系客服领取红包。");
		builder.setTitle("分享有礼");
		builder.setPositiveButton("朋友圈", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				shareToWeChat(1);
			}
		});
		builder.setNegativeButton("微信群", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				shareToWeChat(0);
			}
		});
		builder.create().show();
	}

	// 0:会话列表；1:朋友圈
	private void shareToWeChat(int flag) {
		// Returns with no message to the user when the API object is missing or the client app is
		// not installed.
		if (MyApplication.getWxApi() == null) {
			return;
		}
		if (!MyApplication.getWxApi().isWXAppInstalled()) {
			return;
		}
		// The shared page address comes from the DOWNLOAD_PAGE string resource. fetchUserBooks
		// opens the same resource when the server replies with code "1".
		String url = getResources().getString(R.string.DOWNLOAD_PAGE);
		// 初始化一个WXWebpageObject，填写url
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		// 用WXWebpageObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "小学同步课堂，小学微课堂，分享领红包，www.school.example";
		msg.description = "星辰学堂出品，www.school.example";
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon_share_logo);
		msg.setThumbImage(thumb);
		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());// 用于唯一标识一个请求
		req.message = msg;
		req.scene = flag;
		// 调用api接口发送数据到微信
		MyApplication.getWxApi().sendReq(req);
	}

	/**
	 * Cancel closes the dialog without touching inputNickname. OK stores the raw text and passes
	 * it to saveNickname, which does all the checking.
	 */
	private void showNicknameDialog() {
		final EditText input = new EditText(this);
		input.setHint("请输入昵称");
		new AlertDialog.Builder(this)
				.setTitle("设置昵称")
				.setView(input)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						inputNickname = input.getText().toString();
						saveNickname();
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * Accepts 2 to 5 Java chars inclusive. For example, a 3-character name passes and a
	 * 6-character name gets the too-long toast. The nickname goes out in one AvatarRequest
	 * together with the avatar URL derived from the stored username, so setting a nickname also
	 * re-sends the avatar address.
	 */
	private void saveNickname() {
		if (StringUtils.isEmpty(inputNickname)) {
			ToastUtil.show(activity, R.drawable.tips_warning, "请输入昵称");
			return;
		} else if (inputNickname.length() < 2) {
			ToastUtil.show(activity, R.drawable.tips_warning, "昵称太短！");
			return;
		} else if (inputNickname.length() > 5) {
			ToastUtil.show(activity, R.drawable.tips_warning, "昵称太长！");
			return;
		}
		if (NetworkUtils.isNetworkAvailable(activity)) {
			final String mobile = PreferenceHelper.getInstance().getString("username");
			// The avatar URL is derived, not uploaded: image host + "/face/" + username + ".png".
			// saveAvatarProfile and updateProfileView build the same path, and saveAvatarProfile
			// evicts it from the image caches.
			String avatarURL = ApiPaths.getHost("img_edu_app_url") + "/face/" + mobile + ".png";
			RequestConfig appInfo = MyApplication.getAppInfo(String
					.valueOf(new Random().nextLong()));
			final AvatarRequest request = new AvatarRequest(
					appInfo, mobile, inputNickname, avatarURL);
			HttpClient.post(
					request.getUrl(), request.getParams(), tag, new HttpCallback() {
						@Override
						public void onFailure(Call result, Exception e) {
							ToastUtil.show(activity, R.drawable.tips_error, "提交失败，请重试");
						}

						@Override
						public void onSuccess(String content) {
							JSONObject obj = request.parseResponse(content);
							// A null parse result ends the callback silently. Only code "200"
							// updates the label and the saved nickname. Any other code shows the
							// server's msg text as the toast.
							if (obj != null) {
								String code = obj.optString("code");
								if ("200".equals(code)) {
									nickNameText.setText(inputNickname);
									PreferenceHelper.getInstance().putString("nickname", inputNickname);
									ToastUtil.show(activity,
											R.drawable.tips_success, "设置昵称成功");
								} else {
									code = obj.optString("msg");
									ToastUtil.show(activity,
											R.drawable.tips_error, code);
								}
							}
						}
					});
		} else {
			ToastUtil.show(activity, R.drawable.tips_error, "请连接网络");
		}
	}

	private void showAvatarDialog() {
		new AlertDialog.Builder(activity)
				.setTitle("设置头像")
				.setMessage("当您选取图片时，APP会开启'读取并写入外置存储器的权限'，点击'取消'按钮可禁用此功能。")
				.setPositiveButton("相册", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						pickImage();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Opens the system image picker for external images. The result arrives in onActivityResult
	 * under REQUEST_GALLERY. If no app can handle the intent, the exception is only printed and
	 * nothing appears on screen.
	 */
	private void pickImage() {
		try {
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					"image/*");
			intent.putExtra("return-data", false);
			startActivityForResult(intent, CropImageActivity.REQUEST_GALLERY);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Offline it shows a warning toast. openStoreIfOnline does the same filter reset and launch
	 * but stays silent offline.
	 */
	private void openGoodsStore() {
		if (NetworkUtils.isNetworkAvailable(activity)) {
			// 在“商店”显示所有课本
			PreferenceHelper.getInstance().putString("gradeID", "");
			PreferenceHelper.getInstance().putString("subjectID", "");
			PreferenceHelper.getInstance().putString("editionID", "");
			Intent intent = new Intent(activity, GoodsStoreActivity.class);
			startActivity(intent);
		} else {
			ToastUtil.show(activity, R.drawable.tips_warning, "请连接网络");
		}
	}

	private void openLogin() {
		Intent intent = new Intent(activity, LoginActivity.class);
		startActivity(intent);
	}

	private void openPrivacyPolicy() {
		Intent intent = new Intent(activity, WebViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("title", "用户协议与隐私政策");
		bundle.putString("url", ApiPaths.getHost("wap_service_url") + "/app/agreement.html");
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void openPurchaseHistory() {
		Intent intent = new Intent(activity, UserCouseHistoryActivity.class);
		startActivity(intent);
	}

	/**
	 * Opens RegisterActivity in reset-password mode, with the flags stating it was not reached
	 * from the login screen.
	 */
	private void openResetPassword() {
		Intent intent = new Intent(activity, RegisterActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isFromLogin", false);
		bundle.putBoolean("isResetPassword", true);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * A single handler serves every clickable view in all four tabs. The case for a cell in a
	 * panel not yet inflated never fires. Profile actions branch on MyApplication.initialized and
	 * send signed-out users to login. Most content cells that need the network do nothing when
	 * offline, with no message.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_right:
			openGoodsStore();
			break;
		case R.id.avatarImageView:
			if (MyApplication.initialized) {
				showAvatarDialog();
			} else {
				openLogin();
			}
			break;
		case R.id.nickNameText:
			if (MyApplication.initialized) {
				showNicknameDialog();
			} else {
				openLogin();
			}
			break;
		// Logging out is local only. It clears the global flag, deletes the stored user row and
		// resets the profile views, and no server request is made.
		case R.id.loginText:
			if (MyApplication.initialized) {
				ToastUtil.show(activity, R.drawable.tips_success, "已退出当前账号");
				MyApplication.initialized = false;
				// Deletes the row for the uid read from preferences. The uid preference itself is
				// not changed here.
				UserDao.deleteUser(PreferenceHelper.getInstance().getString("uid"));
				nickNameText.setText("请登录");
				mobileText.setText("");
				avatarView.setImageResource(R.drawable.avatar_big);
				loginText.setText("登录注册");
				deleteText.setVisibility(View.GONE);
			} else {
				openLogin();
			}
			break;
		case R.id.deleteText:
			// Account deletion is offered only to a signed-in user. When signed out, the tap is
			// ignored.
			if (MyApplication.initialized) {
				showLogoutDialog();
			}
			break;
		case R.id.storeView:
			openStoreIfOnline();
			break;
		case R.id.buyView:
			if (MyApplication.initialized) {
				openPurchaseHistory();
			} else {
				ToastUtil.show(activity, R.drawable.tips_warning, "请登录");
			}
			break;
		case R.id.shareView:
			showShareDialog();
			break;
		case R.id.privacyView:
			openPrivacyPolicy();
			break;
		case R.id.pswView:
			openResetPassword();
			break;
		// When offline, the customer-service tap does nothing.
		case R.id.kefuView:
			if (NetworkUtils.isNetworkAvailable(activity)) {
				FeedbackAPI.openFeedbackActivity();
			}
			break;
		// Reloads books the same way pull-to-refresh does, but without the DownloadQueue check
		// that the refresh listener makes.
		case R.id.title:
			if (NetworkUtils.isNetworkAvailable(activity)) {
				fetchUserBooks();
			} else {
				bookListView.stopRefresh();
				loadLocalBooks();
			}
			break;
		case R.id.toolText:
			showToolTab();
			break;
		case R.id.courseText:
			showCourseTab();
			break;
		case R.id.audioText:
			showAudioTab();
			break;
		case R.id.parentText:
			showParentTab();
			break;
		case R.id.pinyinView:
			if (NetworkUtils.isNetworkAvailable(activity)) {
				Intent intent = new Intent(activity, H5Activity.class);
				Bundle bundle = new Bundle();
				bundle.putString("title", "汉语拼音");
				bundle.putString("url", ApiPaths.getHost("wap_edu_app_url") + "/phonetic");
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		case R.id.cidianView:
			// The intent variable declared in this case stays in scope for the later cases, which
			// assign it without declaring it again, so this declaration has to stay ahead of them.
			// The dictionary, composition, math-test and dub cells open without a network check,
			// unlike the H5 and video cells.
			Intent intent = new Intent(activity, ChineseCidianActivity.class);
			startActivity(intent);
			break;
		case R.id.tingxieView:
			if (NetworkUtils.isNetworkAvailable(activity)) {
				intent = new Intent(activity, TingxieEditionActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.zuowenView:
			intent = new Intent(activity, ZuowenListActivity.class);
			startActivity(intent);
			break;
		case R.id.testView:
			intent = new Intent(activity, MathTestEditionActivity.class);
			startActivity(intent);
			break;
		case R.id.mathView:
			if (NetworkUtils.isNetworkAvailable(activity)) {
				intent = new Intent(activity, H5Activity.class);
				Bundle bundle = new Bundle();
				bundle.putString("title", "数学公式");
				bundle.putString("url", ApiPaths.getHost("wap_edu_app_url") + "/math");
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		case R.id.dubView:
			intent = new Intent(activity, EnglishDubEditionActivity.class);
			startActivity(intent);
			break;
		case R.id.abcView:
			if (NetworkUtils.isNetworkAvailable(activity)) {
				intent = new Intent(activity, H5Activity.class);
				Bundle bundle = new Bundle();
				bundle.putString("title", "英文字母");
				bundle.putString("url", ApiPaths.getHost("wap_edu_app_url") + "/phonetic_abc");
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		case R.id.guoView:
			if (NetworkUtils.isNetworkAvailable(activity)) {
				intent = new Intent(activity, H5Activity.class);
				Bundle bundle = new Bundle();
				bundle.putString("title", "英语音标");
				bundle.putString("url", ApiPaths.getHost("wap_edu_app_url") + "/phonetic_guo");
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		case R.id.huibenView:
			if (NetworkUtils.isNetworkAvailable(activity)) {
				intent = new Intent(activity, HuibenCatelogActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("fileName", "huiben/catelog.xml");
				bundle.putString("title", "绘读绘写");
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		case R.id.guoxueView:
			if (NetworkUtils.isNetworkAvailable(activity)) {
				intent = new Intent(activity, HuibenCatelogActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("fileName", "guoxue/catelog.xml");
				bundle.putString("title", "经典读物");
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		case R.id.songView:
			if (NetworkUtils.isNetworkAvailable(activity)) {
				intent = new Intent(activity, EBookActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("title", "国学启蒙");
				bundle.putString("mulu", "rhyme");
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		case R.id.sssView:
			if (NetworkUtils.isNetworkAvailable(activity)) {
				intent = new Intent(activity, VideoCatelogActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("videoURL", ApiPaths.getHost("d_edu_app_url") + "/video/");
				bundle.putString("title", "英文儿歌");
				bundle.putString("xmlName", "Super_Simple_Songs");
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		case R.id.alphaView:
			if (NetworkUtils.isNetworkAvailable(activity)) {
				// This case puts its title under the key "titleName", while sssView uses "title".
				// Both use the same video base URL and differ in xmlName.
				Intent alphaIntent = new Intent(activity, VideoCatelogActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("videoURL", ApiPaths.getHost("d_edu_app_url") + "/video/");
				bundle.putString("titleName", "字母拼读");
				bundle.putString("xmlName", "Alphablocks");
				alphaIntent.putExtras(bundle);
				startActivity(alphaIntent);
			}
			break;
		case R.id.wallyView:
			if (NetworkUtils.isNetworkAvailable(activity)) {
				// Goes straight to VideoListActivity with a fixed book id and name instead of the
				// catalogue screen that sssView and alphaView open.
				Intent wallyIntent = new Intent(activity, VideoListActivity.class);
				Bundle wallyBundle = new Bundle();
				wallyBundle.putString("bookid", "Wallykazam");
				wallyBundle.putString("bookName", "单词魔法");
				wallyBundle.putString("videoURL", ApiPaths.getHost("d_edu_app_url") + "/video/");
				wallyBundle.putString("xmlName", "Wallykazam");
				wallyIntent.putExtras(wallyBundle);
				startActivity(wallyIntent);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Passes the Book as a Serializable extra under "book". A null book is ignored. The other
	 * chapter openers below use the same key.
	 */
	public void openEnglishBook(Book book) {
		if (book != null) {
			Intent intent = new Intent(activity, EnglishActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("book", book);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * On confirm, the book's download is restarted through the controller and the list is redrawn.
	 * Cancel changes nothing.
	 */
	public void confirmFreeUpdate(final Book book) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("点击确定后，可以更新课件且不需要再付费。");
		builder.setTitle("温馨提示");
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						downloadManager.restart(book);
						handler.sendEmptyMessage(MSG_REFRESH);
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	private void openTestChapter(Book book) {
		Intent intent = new Intent(activity, TestChapterActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("book", book);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void openDubChapter(Book book) {
		Intent intent = new Intent(activity, DubChapterActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("book", book);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void openVodChapter(Book book) {
		Intent intent = new Intent(activity, VODChapterActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("book", book);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Dispatches on book type. The footer opens the store. Types 2 and 1 also set
	 * BookDownloadService.isMessageHandled, which makes onResume reload the shelf when the user
	 * comes back. Type 5 needs the network, and types 3 and 6 open their chapter screens. For type
	 * 1 only subject 3 (EnglishActivity) and subject 8 (YuWenActivity) open anything. Any other
	 * type, or type 5 while offline, does nothing.
	 */
	public void onBookClick(Book book) {
		if (book == null) {
			return;
		}
		if (book.isAddButton()) {
			openGoodsStore();
			return;
		}
		// 如果点击的是点播课程
		if (book.getType() == 2) {
			BookDownloadService.isMessageHandled = true;
			openVodChapter(book);
		} else if (book.getType() == 5 && NetworkUtils.isNetworkAvailable(activity)) {
			// 教育工具
			openEducationTool(book);
		} else if (book.getType() == 3) {// 做题课件
			openTestChapter(book);
		} else if (book.getType() == 6) {
			openDubChapter(book);
		} else if (book.getType() == 1) {
			BookDownloadService.isMessageHandled = true;
			if (book.getSubjectId() == 3) {
				openEnglishBook(book);
			} else if (book.getSubjectId() == 8) {
				openYuWenBook(book);
			}
		}
	}

	/**
	 * Same filter reset and store launch as openGoodsStore, but offline it returns without any
	 * toast.
	 */
	private void openStoreIfOnline() {
		if (NetworkUtils.isNetworkAvailable(activity)) {
			PreferenceHelper.getInstance().putString("gradeID", "");
			PreferenceHelper.getInstance().putString("subjectID", "");
			PreferenceHelper.getInstance().putString("editionID", "");
			Intent intent = new Intent(activity, GoodsStoreActivity.class);
			startActivity(intent);
		}
	}

	public void openYuWenBook(Book book) {
		if (book != null) {
			Intent intent = new Intent(activity, YuWenActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("book", book);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	private void openEducationTool(Book book) {
		Intent intent = new Intent(activity, HomeEductionActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("book", book);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Every back press shows the exit confirmation. The method returns false for all keys and
	 * never calls the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmExit();
		}
		return false;
	}

	protected void confirmExit() {
		new AlertDialog.Builder(this).setTitle("温馨提示")
				.setMessage("您确定要退出吗?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						MyApplication.exitApp();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		release();
	}

	/**
	 * HttpRequest.cancelAll runs on pause, and the callbacks in this class that test
	 * result.isCanceled() then skip their error handling. The receiver is unregistered, so
	 * broadcasts sent while paused do not reach this screen.
	 */
	@Override
	public void onPause() {
		super.onPause();
		HttpRequest.cancelAll();
		unregisterDownloadReceiver();
		Logger.info(tag, "onPause BookShelfActivity");
	}

	/**
	 * Two-step avatar flow: a gallery pick is sent to CropImageActivity, and the crop result is
	 * scaled, rounded, saved, shown and uploaded. resultCode is never read, so each case decides
	 * from data alone whether to continue.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bundle bm = null;
		switch (requestCode) {
		// 从相册选取图片
		case CropImageActivity.REQUEST_GALLERY:
			// REQUEST_GALLERY is the gallery pick started in pickImage. A result with neither
			// extras nor a URI is ignored.
			if (data == null) {
				// These early returns also skip the super.onActivityResult call at the end of the
				// method.
				return;
			}
			Uri uri = data.getData();
			bm = data.getExtras();
			if (bm == null && uri == null) {
				return;
			}
			// REQUEST_GALLERY must match pickImage. The whole result intent is passed on, and the
			// crop result comes back under REQUEST_CROP.
			Intent cropIntent = new Intent(this, CropImageActivity.class);
			cropIntent.putExtra("type", "gallery");
			cropIntent.putExtra("intent", data);
			startActivityForResult(cropIntent, CropImageActivity.REQUEST_CROP);
			break;
		// 裁剪完成
		case CropImageActivity.REQUEST_CROP:
			if (data == null) {
				return;
			}
			Bundle bundle = data.getExtras();
			String picPath = bundle.getString("path");
			if (StringUtils.isNotEmpty(picPath)) {
				try {
					BitmapLoader bitmapDecoder = BitmapLoader.getInstance();
					// The picture is decoded to at most 100 by 100, made round and saved at
					// quality 100 as <image dir>/<username>.png. updateProfileView looks for this
					// file first, before asking the server.
					bitmapDecoder.setMaxSize(100, 100);
					Bitmap bitmap = BitmapUtils.toRoundBitmap(bitmapDecoder.loadFile(picPath));
					String mobile = PreferenceHelper.getInstance().getString("username");
					String fileName = StorageUtils.getImageDir()
							+ File.separator + mobile + ".png";
					BitmapUtils.saveBitmap(bitmap, fileName, 100);
					Logger.info(tag, "已生成头像图片" + fileName);
					avatarView.setImageBitmap(BitmapUtils.decodeFile(fileName, 0));
					// 上传头像
					uploadAvatar(fileName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Uploads the avatar file on a background thread. On a "200" result it asks the activity to
	 * send the profile update through saveAvatarProfile. The execute arguments are the base URL
	 * first and the local file path second.
	 */
	private static class UploadAvatarTask extends AsyncTask<String, Integer, String> {
		// 弱引用，避免持有Activity
		private WeakReference<BookShelfActivity> activityRef;

		private UploadAvatarTask(BookShelfActivity context) {
			activityRef = new WeakReference<BookShelfActivity>(context);
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			// 上传头像
			String mobile = PreferenceHelper.getInstance().getString("username");
			return BitmapUtils.uploadImage(params[0] + "/file/ReceiveImage", mobile, params[1]);
		}

		// 这里的Integer参数对应AsyncTask中的第二个参数
		@Override
		protected void onProgressUpdate(Integer... progresses) {

		}

		@Override
		protected void onPostExecute(String result) {
			// The result is dropped if the task was cancelled or the activity has already been
			// collected.
			if (isCancelled()) {
				return;
			}
			if (activityRef.get() != null) {
				if (result.equals("200")) {
					activityRef.get().saveAvatarProfile();
				}
			}
		}
	}

	/**
	 * Runs only after the file upload returns "200". It sends the nickname currently on screen
	 * together with the fixed avatar URL. On code "200" it evicts that URL from the image loader's
	 * disk cache and from every memory-cache key starting with it, so the next display fetches the
	 * new picture.
	 */
	private void saveAvatarProfile() {
		final String nickName = nickNameText.getText().toString().trim();
		final String mobile = PreferenceHelper.getInstance().getString("username");
		String avatarURL = ApiPaths.getHost("img_edu_app_url") + "/face/" + mobile + ".png";
		// When offline this step is skipped without a message, even though the file upload has
		// already succeeded.
		if (NetworkUtils.isNetworkAvailable(activity)) {
			RequestConfig appInfo = MyApplication.getAppInfo(String
					.valueOf(new Random().nextLong()));
			final AvatarRequest request = new AvatarRequest(
					appInfo, mobile, nickName, avatarURL);
			HttpClient.post(request.getUrl(), request.getParams(), tag,
					new HttpCallback() {
						@Override
						public void onFailure(Call result, Exception e) {
							ToastUtil.show(activity, R.drawable.tips_error, "提交失败，请重试");
						}

						@Override
						public void onSuccess(String content) {
							JSONObject obj = request.parseResponse(content);
							if (obj != null) {
								String code = obj.optString("code");
								if ("200".equals(code)) {
									// 清除缓存
									String mobile = PreferenceHelper.getInstance().getString("username");
									String url = ApiPaths.getHost("img_edu_app_url")
											+ "/face/" + mobile + ".png";
									File file = ImageLoader.getInstance().getDiskCache().get(url);
									if (file.exists()) {
										file.delete();
									}
									MemoryCache cache = ImageLoader.getInstance().getMemoryCache();
									List<String> keysToDelete = new ArrayList<String>();
									// Universal Image Loader keys memory entries by URL plus a
									// size suffix, so keys are matched by prefix. They are
									// collected first and removed in a second loop, so the cache
									// is not changed while its keys are being iterated.
									for (String key : cache.keys()) {
										if (key.startsWith(url)) {
											keysToDelete.add(key);
										}
									}
									for (String key : keysToDelete) {
										cache.remove(key);
									}
									ToastUtil.show(activity,
											R.drawable.tips_success, "设置头像成功");
								} else {
									code = obj.optString("msg");
									ToastUtil.show(activity,
											R.drawable.tips_error, code);
								}
							}
						}
					});
		}
	}

	/**
	 * Starts the task only for a non-empty path to a file that exists. Otherwise nothing is
	 * uploaded and nothing is shown.
	 */
	private void uploadAvatar(String fileName) {
		if (StringUtils.isNotEmpty(fileName) && new File(fileName).exists()) {
			// 上传头像
			String uploadUrl = ApiPaths.getBaseUrl();
			UploadAvatarTask task = new UploadAvatarTask(this);
			task.execute(uploadUrl, fileName);
		}
	}

	/**
	 * Each message fetches the activity again from the weak reference. Once the activity has been
	 * collected, every message is dropped, MSG_LOGOUT included, because the null check comes
	 * before the switch.
	 */
	private static class WeakHandler extends Handler {
		private final WeakReference<BookShelfActivity> activityRef;

		public WeakHandler(BookShelfActivity context) {
			activityRef = new WeakReference<BookShelfActivity>(context);
		}

		@Override
		public void handleMessage(Message msg) {
			System.out.println(msg);
			if (null == activityRef.get()) {
				return;
			}
			switch (msg.what) {
			case BookShelfActivity.MSG_REFRESH:
				activityRef.get().refreshBookList();
				break;
			case BookShelfActivity.MSG_DOWNLOAD_DONE:
				activityRef.get().onDownloadComplete();
				break;
			case MSG_LOGOUT:
				MyApplication.exitApp();
				break;
			default:
				break;
			}
		}
	}

	// 正在下载的课本在书架中标记为暂停
	private void syncDownloadStatus() {
		// Matching is by book id, so every shelf entry whose id has a task in DownloadQueue
		// ends in state 4 (paused).
		if (downloadManager == null || bookList == null) {
			return;
		}
		// Any exception, such as a queued book with a null id, is printed and stops the marking of
		// the remaining books.
		try {
			List<Book> cachedBooks = DownloadQueue.getQueue();
			// Nested scan: for each queued book, the first shelf entry with the same id is marked
			// and the inner loop stops. With 3 queued and 10 listed books that is at most 30 id
			// comparisons.
			for (Book b : cachedBooks) {
				if (bookList == null || bookList.isEmpty()) {
					continue;
				}
				for (Book sb : bookList) {
					if (b.getBookId().equals(sb.getBookId())) {
						sb.setDownloadState(4);
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * position indexes bookList directly. It comes from Book.getPosition in startBookDownload, so
	 * it has to match the current list order. The state is set to 2 before the controller resumes,
	 * and MSG_REFRESH redraws the row.
	 */
	private void resumeDownload(int position) {
		if (bookList == null || bookList.isEmpty()) {
			return;
		}
		Book book = bookList.get(position);
		book.setDownloadState(2);
		downloadManager.resume(book);
		handler.sendEmptyMessage(MSG_REFRESH);
	}

	/**
	 * The book's state was already set to 1 by the receiver 5 seconds earlier. This adds a 1000 ms
	 * toast and a redraw.
	 */
	private void onDownloadComplete() {
		ToastUtil.show(activity, R.drawable.tips_success, "下载完成",
				1000);
		refreshBookList();
	}

	/**
	 * Mirror of resumeDownload: the state is set to 4, the controller pauses the task and the list
	 * is redrawn.
	 */
	private void pauseDownload(int position) {
		if (bookList == null || bookList.isEmpty()) {
			return;
		}
		Book book = bookList.get(position);
		book.setDownloadState(4);
		downloadManager.pause(book);
		handler.sendEmptyMessage(MSG_REFRESH);
	}

	/**
	 * Rebuilds bookList in a fixed order. First the last opened book, then the user's other shelf
	 * books, and only if both gave nothing, every book in BookDatabase. A footer entry always goes
	 * last, so the adapter and DownloadReceiver positions follow this order.
	 */
	private void loadLocalBooks() {
		Logger.info(tag, "从本地读取课程数据");
		if (bookList != null) {
			bookList.clear();
			// With no signed-in user the uid is empty, so step 2 is skipped.
			String userId = PreferenceHelper.getInstance().getString("uid");
			String lastOpenBook = PreferenceHelper.getInstance().getString("lastOpenBook");
			// 1.最近打开的课本
			if (StringUtils.isNotEmpty(lastOpenBook)) {
				Book book = BookUserDao.findBook(userId, lastOpenBook);
				if (book != null) {
					// State 0 is the default for a book with no download record; a BookDao row
					// overrides state, file type and URL.
					book.setDownloadState(0);
					Book download = BookDao
							.find(book.getBookId());
					if (download != null) {
						book.setDownloadState(download.getDownloadState());
						book.setFileType(download.getFileType());
						book.setDownloadUrl(download.getDownloadUrl());
					}
					book.setStatusText(StudyHistoryDao.getStudyDate(book
							.getBookId()));
					bookList.add(book);
				}
			}
			// 2.'我的书架'中的书籍
			if (!userId.equals("")) {
				// listBooks leaves out lastOpenBook so the book added in step 1 is not listed
				// twice.
				List<Book> books = BookUserDao.listBooks(
						userId, lastOpenBook);
				if (books != null && books.size() > 0) {
					for (Book book : books) {
						if (book != null) {
							book.setDownloadState(0);
							Book download = BookDao
									.find(book.getBookId());
							if (download != null) {
								book.setDownloadState(download
										.getDownloadState());
								book.setFileType(download.getFileType());
								book.setDownloadUrl(download.getDownloadUrl());
							}
							book.setStatusText(StudyHistoryDao.getStudyDate(book
									.getBookId()));
						}
						bookList.add(book);
					}
				}
			}
			// 3.全部书籍
			if (bookList.size() < 1) {
				List<Book> chapters = BookDatabase.getAll();
				if (chapters != null && chapters.size() > 0) {
					for (Book book : chapters) {
						if (book != null) {
							Book download = BookDao
									.find(book.getBookId());
							if (download != null) {
								book.setDownloadState(download
										.getDownloadState());
								book.setFileType(download.getFileType());
								book.setDownloadUrl(download.getDownloadUrl());
							}
							book.setStatusText(StudyHistoryDao.getStudyDate(book
									.getBookId()));
							bookList.add(book);
						}
					}
				}
			}
			Book margin = new Book();
			margin.setAddButton(true);
			// Example: last opened book A plus shelf books B and C give [A, B, C, footer]. No last
			// book, no user and an empty BookDatabase give [footer] alone.
			bookList.add(margin);
			bookListView.stopRefresh();
			// Greater than 1 because the footer alone gives a size of 1. With no real books the
			// list is not shown, and an adapter already attached is told that its list changed.
			if (bookList != null && bookList.size() > 1) {
				bookListView.setVisibility(View.VISIBLE);
				refreshBookList();
			} else if (bookAdapter != null) {
				bookAdapter.notifyDataSetChanged();
			}
			// When AppPrefs reports the "app_update" key as due (argument 10), the upgrade check
			// runs and the key is marked right away.
			if (AppPrefs.needUpdate(10, "app_update")) {
				Beta.checkUpgrade();
				AppPrefs.markUpdated("app_update");
			}
		}
	}

	// 刷新书架界面
	private void refreshBookList() {
		// The first call builds the adapter around bookList itself and schedules one more
		// MSG_REFRESH 200 ms later. Each later call only notifies, so changes to bookList appear
		// on screen only after such a notify.
		if (bookList == null) {
			return;
		}
		if (bookAdapter == null) {
			bookAdapter = new BookShelfAdapter(activity,
					bookList, this);
			bookListView.setAdapter(bookAdapter);
			handler.sendEmptyMessageDelayed(MSG_REFRESH, 200);
		} else {
			bookAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered again on every resume because onPause unregisters the receiver and sets it to
		// null.
		registerDownloadReceiver();
		// The needAutoGetUserBook preference triggers one server fetch and is then cleared.
		// isMessageHandled, set by onBookClick, triggers a local reload. Both can be true in the
		// same resume, in which case the server fetch and the local load both run.
		if (PreferenceHelper.getInstance().getBoolean("needAutoGetUserBook")) {
			showCourseTab();
			fetchUserBooks();
			PreferenceHelper.getInstance().putBoolean("needAutoGetUserBook", Boolean.FALSE);
		}
		if (BookDownloadService.isMessageHandled) {
			showCourseTab();
			BookDownloadService.isMessageHandled = false;
			loadLocalBooks();
		}
		if (NetworkUtils.isNetworkAvailable(activity)) {
			FeedbackAPI.getFeedbackUnreadCount(new IUnreadCountCallback() {
				@Override
				public void onError(int arg0, String arg1) {
					Logger.error(tag, "获取反馈未读数失败");
				}

				@Override
				public void onSuccess(final int cnt) {
					// A count of zero gives no dialog.
					if (cnt > 0) {
						// The feedback callback runs off the main thread; the dialog is shown on it.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showFeedbackDialog(cnt);
							}
						});
					}
				}
			});
		}
		// Profile views are refreshed only while the profile panel is showing, for example on
		// returning from the login screen.
		if (parentView != null && parentView.getVisibility() == View.VISIBLE) {
			updateProfileView();
		}
	}

	/**
	 * cnt goes into the title, so 3 unread messages give "您有3条未读消息". "查看" opens the feedback
	 * screen.
	 */
	private void showFeedbackDialog(final int cnt) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("点击下面查看按钮，打开联系客服，点击右上角标红点的历史反馈查看");
		builder.setTitle("您有" + cnt + "条未读消息");
		builder.setPositiveButton("查看",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						FeedbackAPI.openFeedbackActivity();
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Confirm calls deleteAccount. Cancel only closes the dialog.
	 */
	private void showLogoutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("您确定注销当前账号吗？注销后，系统将删除该账号的个人信息及其关联数据！！！");
		builder.setTitle("温馨提示");
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						deleteAccount();
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * A network failure is ignored without a message, and so is a reply that parse rejects. On an
	 * accepted reply the local state is reset as in logout, but with different placeholder labels.
	 */
	private void deleteAccount() {
		RequestConfig appInfo = MyApplication.getAppInfo(String
				.valueOf(new Random().nextLong()));
		String mobile = PreferenceHelper.getInstance().getString("username");
		String url = ApiPaths.getBaseUrl();
		final DeleteAccountRequest request = new DeleteAccountRequest(
				url, appInfo, mobile);
		// The request's URL is executed directly under the tag tag + "_DeleteUserRequest".
		HttpClient.execute(
				request.getUrl(), tag + "_DeleteUserRequest",
				new HttpCallback() {
					@Override
					public void onFailure(Call result, Exception e) {

					}

					@Override
					public void onSuccess(String content) {
						boolean ok = request.parse(content);
						if (ok) {
							ToastUtil.show(activity, R.drawable.tips_success, "已注销当前账号");
							MyApplication.initialized = false;
							UserDao.deleteUser(PreferenceHelper.getInstance().getString("uid"));
							nickNameText.setText("点击登录");
							mobileText.setText("");
							avatarView.setImageResource(R.drawable.avatar_big);
							loginText.setText("注册入口");
							deleteText.setVisibility(View.GONE);
						}
					}
				});
	}

	/**
	 * Signed in: shows the logout and delete controls, the saved nickname or a prompt, and the
	 * mobile number. The avatar comes from the local file when it exists, otherwise from the
	 * server URL, rounded when it arrives. If the stored username is empty, the mobile label and
	 * avatar are left as they were. Signed out: every field is reset to its placeholder.
	 */
	private void updateProfileView() {
		//如果用户登录
		if (MyApplication.initialized) {
			loginText.setText("退出账号");
			//显示注销按钮
			deleteText.setVisibility(View.VISIBLE);
			String nickname = PreferenceHelper.getInstance().getString("nickname");
			if (StringUtils.isNotEmpty(nickname)) {
				nickNameText.setText(nickname);
			} else {
				nickNameText.setText("设置昵称");
			}
			String mobile = PreferenceHelper.getInstance().getString("username");
			if (StringUtils.isNotEmpty(mobile)) {
				mobileText.setVisibility(View.VISIBLE);
				mobileText.setText(mobile);
				String fileName = StorageUtils.getImageDir()
						+ File.separator + mobile + ".png";
				if (new File(fileName).exists()) {
					avatarView.setImageBitmap(BitmapUtils.decodeFile(fileName, 0));
				} else {
					String url = ApiPaths.getHost("img_edu_app_url") + "/face/" + mobile + ".png";
					DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
					// RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha channel.
					// avatar_big shows while loading and for an empty URI.
					builder.bitmapConfig(Bitmap.Config.RGB_565);
					builder.cacheInMemory(true);
					builder.showImageOnLoading(R.drawable.avatar_big);
					builder.showImageForEmptyUri(R.drawable.avatar_big);
					builder.imageScaleType(ImageScaleType.EXACTLY);
					DisplayImageOptions options = builder.build();
					ImageLoader.getInstance().displayImage(url, avatarView, options,
							new SimpleImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri, View view) {
								}

								@Override
								public void onLoadingComplete(String imageUri, View view,
										Bitmap loadedImage) {
									// Replaces the image the loader set with a rounded copy,
									// matching the locally saved avatar.
									avatarView.setImageBitmap(BitmapUtils
											.toRoundBitmap(loadedImage));
								}
							});
				}
			}
		} else {
			loginText.setText("登录注册");
			nickNameText.setText("请登录");
			mobileText.setText("");
			avatarView.setImageResource(R.drawable.avatar_big);
			deleteText.setVisibility(View.GONE);
		}
	}

	/**
	 * Serves the download button with three outcomes by state: 2 or 3 pause the task, 4 resumes
	 * it, and any other state asks the server for an address before downloading.
	 */
	public void startBookDownload(Book book) {
		if (book == null) {
			return;
		}
		if (!NetworkUtils.isNetworkAvailable(activity)) {
			// Offline taps show a book that has a download address as paused (4), so once online
			// the next tap takes the resume branch; one without asks for its address then.
			ToastUtil.show(activity, R.drawable.tips_warning, "请连接网络");
			if (StringUtils.isNotEmpty(book.getDownloadUrl())) {
				book.setDownloadState(4);
			}
			refreshBookList();
			return;
		}
		// Run before the state test, so a book whose URL already contains ".zip" has its file type
		// and path set before pause or resume uses it.
		prepareBookPaths(book);
		if (book.getDownloadState() == 2
				|| book.getDownloadState() == 3) {
			pauseDownload(book.getPosition());
		} else if (book.getDownloadState() == 4) {
			resumeDownload(book.getPosition());
		} else {
			pendingBook = book;
			String bookId = book.getBookId();
			String userId = PreferenceHelper.getInstance().getString("uid");
			String sid = PreferenceHelper.getInstance().getString("sid");
			RequestConfig appInfo = MyApplication.getAppInfo(String
					.valueOf(new Random().nextLong()));
			final DownloadUrlRequest request = new DownloadUrlRequest(
					appInfo, userId, sid, bookId);
			HttpClient.execute(request.buildUrl(), tag,
					new HttpCallback() {
						@Override
						public void onFailure(Call result, Exception e) {
							// A cancelled call, for example one cut off in onPause, keeps
							// pendingBook and shows nothing.
							if (!result.isCanceled()) {
								pendingBook = null;
								ToastUtil.show(activity, R.drawable.tips_error, "下载课本失败，请重试");
							}
						}

						@Override
						public void onSuccess(String content) {
							JSONObject obj = request.parseResponse(content);
							if (obj != null) {
								int status = obj.optInt("downloadStatus");
								// Only downloadStatus 1 goes on. Any other value shows the "暂未开通"
								// toast and leaves pendingBook as it is.
								if (status == 1) {
									if (pendingBook != null) {
										pendingBook.setDownloadUrl(obj.optString("downloadURL"));
										// A trial book ("y") uses downloadURL_try, which
										// overwrites the full address set on the line before.
										if (pendingBook.getTrial().equals("y")) {
											pendingBook.setDownloadUrl(obj.optString("downloadURL_try"));
										}
										Logger.info(tag, "下载地址：" + pendingBook.getDownloadUrl());
										prepareBookPaths(pendingBook);
										// If the unpacked folder is already on disk without its
										// zip, the book is marked as downloaded without fetching
										// anything.
										if (importDownloadedBook(pendingBook)) {
											//下载地址的zip文件不存在，且解压后文件夹存在
											pendingBook.setDownloadState(1);
											refreshBookList();
											ToastUtil.show(activity, R.drawable.tips_smile, "已下载");
										} else {
											downloadManager.startDownload(pendingBook);
										}
									} else {
										pendingBook = null;
										ToastUtil.show(activity, R.drawable.tips_error, "下载失败");
									}
								} else {
									ToastUtil.show(activity, R.drawable.tips_warning, "暂未开通");
								}
							} else {
								pendingBook = null;
								ToastUtil.show(activity, R.drawable.tips_error, "下载失败");
							}
						}
					});
		}
	}

	/**
	 * Returns true only for a ".zip" book whose archive file is gone but whose sibling "page"
	 * directory exists. That layout is treated as already unpacked, and the book is written to
	 * BookDao as finished.
	 */
	private boolean importDownloadedBook(Book book) {
		if (book == null || book.getFileType() == null
				|| !book.getFileType().equals(".zip")) {
			return false;
		}
		//判断下载的zip是否存在
		File zip = new File(book.getFilePath());
		if (!zip.exists()) {
			// Example: with filePath <root>/.12/book.zip missing and <root>/.12/page present, the
			// book is saved and marked downloaded, and the method returns true.
			String parentDir = zip.getParentFile().getAbsolutePath();
			//判断解压后的文件夹是否存在
			File unzipDir = new File(parentDir + File.separator + "page");
			if (unzipDir.exists()) {
				String userId = PreferenceHelper.getInstance().getString("uid");
				BookDao
						.save(book.getBookId(), userId, ".zip",
								book.getDownloadUrl());
				BookDao
						.markDownloaded(book.getBookId());
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Acts only when the URL contains ".zip" in any letter case. The file type becomes ".zip" and
	 * the path becomes <download root>/.<bookId>/<last URL segment>, or sits under the image
	 * directory for trial books, and the directory is created. Example: ".../files/Book.ZIP" for
	 * id 12 gives <root>/.12/Book.ZIP. Other URLs leave type and path unchanged.
	 */
	private void prepareBookPaths(Book book) {
		if (book == null) {
			return;
		}
		if (StringUtils.isNotEmpty(book.getDownloadUrl())
				&& book.getDownloadUrl().toLowerCase().contains(".zip")) {
			book.setFileType(".zip");
			String fileName = book.getDownloadUrl().substring(
					book.getDownloadUrl().lastIndexOf("/") + 1);
			String dir = StorageUtils
					.getDownloadRoot()
					+ File.separator + "." + book.getBookId();
			if (book.getTrial().equals("y")) {
				dir = StorageUtils.getImageDir()
						+ File.separator + "." + book.getBookId();
			}
			book.setFilePath(dir + File.separator + fileName);
			FileUtils.makeDirs(dir);
		}
	}

	/**
	 * The grade catalogue is requested only when online and when the "category_update" key is due
	 * (argument 1). Otherwise refreshLoginState runs at once.
	 */
	private void checkUpdatesAndLoad() {
		if (!NetworkUtils.isNetworkAvailable(activity)
				|| !AppPrefs
						.needUpdate(1, "category_update")) {
			refreshLoginState();
			return;
		}
		requestCategoryUpdate();
	}

	/**
	 * Signed-in means a stored user with a non-empty id. This sets the global initialized flag that
	 * the profile tab and menu actions read.
	 */
	private void refreshLoginState() {
		// Loading books right after setting the flag means fetchUserBooks and loadLocalBooks run
		// with the current login state.
		UserInfo appUser = UserDao.findLatestUser();
		if (appUser == null || appUser.getUid().equals("")) {
			MyApplication.initialized = false;
		} else {
			appUser.setNickname(PreferenceHelper.getInstance().getString("nickname"));
			MyApplication.initialized = true;
		}
		if (NetworkUtils.isNetworkAvailable(activity)) {
			fetchUserBooks();
		} else {
			bookListView.stopRefresh();
			loadLocalBooks();
		}
	}

	/**
	 * On success the grade list is parsed and the key is marked updated before the login check.
	 * After a failure the key stays due, so the next start tries again.
	 */
	private void requestCategoryUpdate() {
		RequestConfig appInfo = MyApplication.getAppInfo(String
				.valueOf(new Random().nextLong()));
		final GradeListLoader request = new GradeListLoader(
				appInfo);
		HttpClient.execute(request.fetchGradeList(), tag,
				new HttpCallback() {
					@Override
					public void onFailure(Call result, Exception e) {
						// Errors for which result.isCanceled() is true skip refreshLoginState, so this
						// path does not load the books.
						if (!result.isCanceled()) {
							refreshLoginState();
						}
					}

					@Override
					public void onSuccess(String content) {
						request.parseGradeList(content);
						AppPrefs.markUpdated("category_update");
						refreshLoginState();
					}
				});
	}

	/**
	 * Three outcomes by reply code. "200" rebuilds the local catalogue and reloads. "1" shows a
	 * 5000 ms toast, opens the download page if an app can handle it, and exits 8 seconds later
	 * through MSG_LOGOUT. Any other code shows the server's msg and leaves the shelf unchanged. A
	 * null parse or a non-cancelled network error falls back to loadLocalBooks.
	 */
	private void fetchUserBooks() {
		if (!NetworkUtils.isNetworkAvailable(activity)) {
			return;
		}
		String userId = PreferenceHelper.getInstance().getString("uid");
		String sid = PreferenceHelper.getInstance().getString("sid");
		RequestConfig appInfo = MyApplication.getAppInfo(String.valueOf(new Random().nextLong()));
		final BookListRequest userBookReq = new BookListRequest(
				appInfo, userId, sid);
		HttpClient.execute(userBookReq.buildUrl(), tag,
				new HttpCallback() {
					@Override
					public void onFailure(Call result, Exception e) {
						if (!result.isCanceled()) {
							Logger.error(tag, "获取用户课本数据失败");
							loadLocalBooks();
						}
					}

					@Override
					public void onSuccess(String content) {
						Map<String, Object> result = userBookReq.parseResponse(content);
						if (result != null) {
							String code = (String) result.get("code");
							switch (code) {
							case "200":
								AppPrefs
										.markUpdated("user_book_update");
								String userId = PreferenceHelper.getInstance().getString("uid");
								if (!userId.equals("")) {
									// On a successful reply the local catalogue is rebuilt from
									// scratch. This user's shelf rows and all BookDatabase rows are
									// cleared, and loadLocalBooks below reads them back.
									BookUserDao.deleteUserBooks(userId);
								}
								BookDatabase.clear();
								List<Book> books = (List<Book>) result.get("books");
								if (books != null) {
									for (Book book : books) {
										BookDatabase
												.insert(book);
										// Every book goes into BookDatabase. A book with an empty id,
										// or any book when no user is signed in, never reaches the
										// user's shelf.
										if (book.getBookId().equals("")
												|| userId.equals("")) {
											continue;
										}
										// Only non-trial books ("n") go onto the user's shelf.
										// Example: A ("n"), B ("y") and C with an empty id all go
										// into BookDatabase, but only A reaches the shelf, so B
										// shows up only through step 3 of loadLocalBooks.
										if (book.getTrial().equals("n")) {
											// 保存到我的书架
											BookUserDao.saveBookUser(
													userId, book.getBookId());
										}
									}
								}
								loadLocalBooks();
								break;
							case "1":
								ToastUtil.show(activity, R.drawable.tips_error, "请安装正版软件", 5000);
								// 打开下载页面
								if (NetworkUtils.isNetworkAvailable(activity)) {
									String url = getResources().getString(R.string.DOWNLOAD_PAGE);
									Uri uri = Uri.parse(url);
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									if (intent.resolveActivity(activity.getPackageManager()) != null) {
										startActivity(intent);
									}
								}
								handler.sendEmptyMessageDelayed(MSG_LOGOUT, 8000);
								break;
							default:
								String msg = (String) result.get("msg");
								ToastUtil
										.show(activity, R.drawable.tips_error, msg);
								break;
							}
						} else {
							Logger.error(tag, "获取用户课本数据失败");
							loadLocalBooks();
						}
					}
				});
	}

	/**
	 * Receives progress broadcasts from the download side. The "position" extra is the book's index
	 * in bookList when its download began; since the list may have been rebuilt or reordered since,
	 * the book with the broadcast's "bookID" is taken where it is listed.
	 */
	public class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without cmd defaults to 0, which matches no case, so it ends after the
			// lookups.
			int cmd = intent.getIntExtra("cmd", 0);
			int percent = intent.getIntExtra("percent", 0);
			int position = intent.getIntExtra("position", -1);
			// A missing or negative position, or one at or past the list size, drops the broadcast
			// even when its bookID is listed.
			if (bookList == null || position < 0) {
				return;
			}
			if (bookList.size() <= position) {
				return;
			}
			Book book = bookList.get(position);
			String bookId = intent.getStringExtra("bookID");
			// The loop does not stop at a match, so among repeated ids the last one listed is
			// used. With no match, the book at position is used.
			for (Book listed : bookList) {
				if (listed != null && listed.getBookId() != null && listed.getBookId().equals(bookId)) {
					book = listed;
				}
			}
			if (book == null) {
				return;
			}
			switch (cmd) {
			// 下载完成
			case 1:
				Logger.info(tag, "下载完成");
				book.setDownloadState(1);
				// State 1 is set at once, but the toast and redraw arrive 5000 ms later through
				// MSG_DOWNLOAD_DONE.
				handler.sendEmptyMessageDelayed(MSG_DOWNLOAD_DONE, 5000);
				break;
			// 下载进度
			case 2:
				book.setProgress(percent);
				book.setDownloadState(2);
				handler.sendEmptyMessage(MSG_REFRESH);
				break;
			// 下载失败
			case 6:
				Logger.error(tag, "下载失败");
				// The task is paused and the book shown as paused (4), so the next tap goes to
				// resumeDownload.
				downloadManager.pause(book);
				book.setDownloadState(4);
				handler.sendEmptyMessage(MSG_REFRESH);
				break;
			// 解压中
			case 5:
				Logger.info(tag, "解压中");
				book.setDownloadState(5);
				handler.sendEmptyMessage(MSG_REFRESH);
				break;
			// 解压失败
			case 9:
				Logger.error(tag, "解压失败");
				book.setDownloadState(4);
				// Also shown as paused, but the controller restarts the download at once.
				downloadManager.restart(book);
				handler.sendEmptyMessage(MSG_REFRESH);
				break;
			// 停止全部下载
			case 7:
				// Command 7 stops everything. syncDownloadStatus runs first so every book still in
				// DownloadQueue is marked paused before cancelAll drops the tasks.
				syncDownloadStatus();
				downloadManager.cancelAll();
				handler.sendEmptyMessage(MSG_REFRESH);
				break;
			default:
				break;
			}
		}
	}

	// 注册下载广播接收者
	private void registerDownloadReceiver() {
		// One receiver instance is reused until it is unregistered. The action string has to match
		// the one the download side broadcasts.
		if (downloadReceiver == null) {
			downloadReceiver = new DownloadReceiver();
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.downloadUpdate");
		try {
			// On API 33 and above the flagged overload is used. RECEIVER_NOT_EXPORTED limits
			// delivery to broadcasts sent from this app.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(downloadReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(downloadReceiver, intentFilter);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered. It
	 * is caught here, and the field is set to null either way, so a call from release after
	 * onPause only prints a stack trace.
	 */
	private void unregisterDownloadReceiver() {
		if (downloadReceiver != null) {
			try {
				unregisterReceiver(downloadReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		downloadReceiver = null;
	}

}
