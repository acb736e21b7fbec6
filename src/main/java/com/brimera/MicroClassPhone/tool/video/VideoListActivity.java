/*
 * Lists the videos of one book and starts the player for the chosen one. It also remembers, per
 * book, the last video played. loadVideos fetches videoUrl + bookId + "/" + xmlName + ".xml" on a
 * worker thread and parses it into videos. VideoListHandler then calls showVideos on the main
 * thread, or goes back when nothing loaded. showVideos fills the list and may offer to resume the
 * video that openVideo last saved under bookId.
 */
package com.brimera.MicroClassPhone.tool.video;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.login.RegisterActivity;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.brimera.MicroClassPhone.tool.video.player.VideoPlayer;
import com.base.BaseActivity;
import com.base.PreferenceHelper;
import com.view.ToastUtil;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * 视频列表
 *
 */
public class VideoListActivity extends BaseActivity {

	/**
	 * Processed exactly like MSG_LOAD_OK.
	 */
	private static final int MSG_REFRESH = 500;

	private static final int MSG_LOAD_FAILED = 101;
	private static final int MSG_LOAD_OK = 109;
	private ImageView headLeft;
	private ImageView headRight;
	private ListView videoList;
	private List<VideoInfo> videos;
	private String videoUrl;
	private String bookId;
	private String bookName;
	/**
	 * Name of the list file without ".xml". Both shown callers pass "books".
	 */
	private String xmlName;
	private final Handler handler = new VideoListHandler(this);

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("videoURL", videoUrl);
		outState.putString("bookName", bookName);
		outState.putString("xmlName", xmlName);
		// bookId is saved too, because it is both part of the fetch path and the preference key
		// for the resume index.
		outState.putString("bookid", bookId);
	}

	@Override
	protected void initArgs(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			videoUrl = savedInstanceState.getString("videoURL");
			bookName = savedInstanceState.getString("bookName");
			xmlName = savedInstanceState.getString("xmlName");
			bookId = savedInstanceState.getString("bookid");
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				videoUrl = extras.getString("videoURL");
				bookName = extras.getString("bookName");
				xmlName = extras.getString("xmlName");
				bookId = extras.getString("bookid");
			}
		}
	}

	@Override
	protected void initView() {

	}

	@Override
	protected void initPresenter() {
		// headRight is set in initListener, so that method must run before this one.
		headRight.setVisibility(View.GONE);
		headRight.setImageResource(R.drawable.title_btn_promotion);
		loadVideos();
	}

	@Override
	protected void initWindow() {
		setContentView(R.layout.huiben_activity);
	}

	@Override
	protected void initListener() {
		headLeft = (ImageView) findViewById(R.id.head_left);
		headRight = (ImageView) findViewById(R.id.head_right);
		TextView headViewTitle = (TextView) findViewById(R.id.head_title);
		videoList = (ListView) findViewById(R.id.listView);
		headViewTitle.setText(bookName);
	}

	@Override
	protected void initData() {
		headLeft.setOnClickListener(this);
		headRight.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.head_left:
			onBackPressed();
			break;
		default:
			break;
		}
	}
	
	/**
	 * index is the video's position in the list. It is stored for resuming and also forms part of
	 * the tag sent to the player.
	 */
	public void openVideo(VideoInfo video, int index) {
		if (video == null)
			return;
		// Before registration is done, playback is refused and the register screen opens instead.
		if (!MyApplication.initialized) {// 未注册
			ToastUtil.show(activity, R.drawable.tips_warning, "请先注册");
			openRegister();
			return;
		}
		// This overwrites the resume index for this book, so showResumeDialog later offers the
		// last video opened.
		PreferenceHelper.getInstance().putInt(bookId, index);
		Intent intent = new Intent(activity, VideoPlayer.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("video", video);
		bundle.putString("videoURL", videoUrl);
		// This is plain string joining. bookId "12" with index 3 gives "123", and so does bookId
		// "1" with index 23.
		bundle.putString("tagName", bookId + index);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void clearVideos() {
		if (videos != null) {
			videos.clear();
		}
		videos = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		clearVideos();
	}

	private void loadVideos() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// For example, videoUrl ".../cartoon_c/", bookId "12" and xmlName "books" give
					// ".../cartoon_c/12/books.xml".
					String path = videoUrl + bookId + File.separator + xmlName + ".xml";
					URL url = new URL(path);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(5 * 1000);
					connection.setRequestMethod("GET");
					int code = connection.getResponseCode();
					if (code == 200) {
						InputStream inStream = connection.getInputStream();
						try {
							videos = VideoXmlParser.parseVideos(inStream);
						} finally {
							inStream.close();
							connection.disconnect();
						}
						// An empty list is treated as a failed load and closes the screen.
						if (videos.size() > 0)
							postResult(MSG_LOAD_OK);
						else
							postResult(MSG_LOAD_FAILED);
					} else {
						postResult(MSG_LOAD_FAILED);
					}
				} catch (Exception e) {
					e.printStackTrace();
					postResult(MSG_LOAD_FAILED);
				}
			}
		}).start();
	}

	private void postResult(int res) {
		// Results that arrive after the activity has begun finishing are ignored.
		if (isFinishing()) {
			return;
		}
		Message msg = new Message();
		msg.what = res;
		handler.sendMessage(msg);
	}

	private void showVideos() {
		if (videos == null || isFinishing())
			return;
		VideoListAdapter adapter = new VideoListAdapter(videoUrl, videos, VideoListActivity.this);
		videoList.setAdapter(adapter);
		// The resume offer is made only after the adapter is set, so the list is already on screen
		// behind the dialog.
		if (videos != null && videos.size() > 0) {
			showResumeDialog();
		}
	}
	
	private void showResumeDialog() {
		// A stored index of zero never prompts: the first video is simply started from the list.
		final int videoIndex = PreferenceHelper.getInstance().getInt(bookId);
		// the stored index may point past a list that has since become shorter
		if (videoIndex <= 0 || videoIndex >= videos.size())
			return;
		final VideoInfo video = videos.get(videoIndex);
		if(video != null){
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage("上次播放【" + video.getTitle() + "】，是否继续播放？");
			builder.setTitle("温馨提示");
			builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// openVideo runs its register check again and writes the same index back.
					openVideo(video,videoIndex);
				}
			});
			builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			// The activity can start finishing while the dialog is being built, and then the
			// dialog is not shown.
			if (!isFinishing()) {
				builder.create().show();
			}
		}
	}

	private void openRegister() {
		Intent intent = new Intent(activity, RegisterActivity.class);
		startActivity(intent);
	}

	private static class VideoListHandler extends Handler {

		/**
		 * The weak reference keeps queued messages from holding a destroyed activity. Once it has
		 * cleared, the message is dropped.
		 */
		private final WeakReference<VideoListActivity> activityRef;

		public VideoListHandler(VideoListActivity mVideoListActivity) {
			activityRef = new WeakReference<VideoListActivity>(mVideoListActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			System.out.println(msg);
			if (activityRef.get() == null) {
				return;
			}
			switch (msg.what) {
			case MSG_LOAD_FAILED:
				activityRef.get().onBackPressed();
				break;
			case MSG_REFRESH:
				activityRef.get().showVideos();
				break;
			case MSG_LOAD_OK:
				activityRef.get().showVideos();
				break;
			default:
				break;
			}
		}
	}

}
