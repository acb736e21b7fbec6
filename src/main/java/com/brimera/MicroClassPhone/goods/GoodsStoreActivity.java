/*
 * Shows a paged list of items from a goods list request, filtered by subject, grade and type, with
 * dialogs to change those filters and an optional WeChat share. Filters start from saved
 * preferences in initView. loadGoods sends the current subjectId, gradeId, typeId, userId and
 * pageIndex + 1, and its callback either replaces or appends to goodsList depending on hasMore,
 * then refreshGoodsList pushes the list into the adapter. Each filter dialog refills the shared
 * optionList, sets the filter fields, resets paging and reloads. A weakly held Handler delivers a
 * delayed second refresh, and onDestroy clears and nulls the fields that later refreshes check.
 */
package com.brimera.MicroClassPhone.goods;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.basedata.GradeDao;
import com.brimera.MicroClassPhone.basedata.NamedItem;
import com.brimera.MicroClassPhone.basedata.SubjectDao;
import com.brimera.MicroClassPhone.resource.ResourceInfo;
import com.brimera.MicroClassPhone.goods.adapter.BookAdapter;
import com.brimera.MicroClassPhone.goods.request.GoodsListRequest;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.base.BaseActivity;
import com.base.PreferenceHelper;
import com.net.http.HttpCallback;
import com.net.http.HttpClient;
import com.net.http.RequestConfig;
import com.util.NetworkUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.view.ToastUtil;
import com.view.xlist.XListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.Call;

public class GoodsStoreActivity extends BaseActivity
{
	private static final String TAG = "GoodsStore";
	public static final int REQUEST_LOAD_DELAY = 100;
	private XListView goodsListView;
	private Button subjectButton;
	private Button gradeButton;
	/**
	 * Current filter ids, sent with every goods request; the subject dialog's first entry sets all
	 * three to empty strings.
	 */
	private String gradeId;
	private String subjectId;
	private String typeId;
	private ImageView backButton;
	private ImageView shareButton;
	
	/**
	 * Shared backing list for whichever filter dialog is open. A dialog's item positions are
	 * indexes into it, so it is cleared and refilled each time a dialog opens.
	 */
	private List<NamedItem> optionList;
	
	/**
	 * Posted 200 ms after the adapter is first attached, to run refreshGoodsList once more.
	 */
	public static final int MSG_REFRESH_GOODS = 0x0190;
	private List<ResourceInfo> goodsList;
	private BookAdapter goodsAdapter;
	
	/**
	 * Count of full pages already consumed. The request asks for pageIndex + 1, so 0 asks for page
	 * 1.
	 */
	private int pageIndex;
	/**
	 * True only after the last response held a full page of 12 or more items. Besides allowing
	 * further loads, it decides append versus replace: while false, the next successful non-empty
	 * response clears goodsList first.
	 */
	private boolean hasMore;
	private String userId;
	/**
	 * Request code for the detail screen. onActivityResult also compares the result code against
	 * this same value, 0x00C8, which is 200.
	 */
	public static final int REQUEST_GOODS_DETAIL = 0x00C8;
	private final Handler handler = new MainHandler(this);
	
	private static class MainHandler extends Handler
	{
	    /**
	     * The reference is weak so that a queued message does not keep a finished activity alive.
	     */
	    private final WeakReference<GoodsStoreActivity> activityRef;

	    public MainHandler(GoodsStoreActivity activity) {
	        this.activityRef = new WeakReference<GoodsStoreActivity>(activity);
	    }

	    @Override
	    public void handleMessage(Message msg) {
	    	System.out.println(msg);
	        // Messages can outlive the activity; once it has been collected, the message is
	        // dropped.
	        if (activityRef.get() == null) return;
	        switch (msg.what) 
	        {
	        	case MSG_REFRESH_GOODS:
					activityRef.get().refreshGoodsList();
					break;
	            default:
	                break;
	        }
	    }
	}

	@Override
	protected void initArgs(Bundle args)
	{
		// Nothing to add
	}

	@Override
	protected void initWindow()
	{
		setContentView(R.layout.goods_activity_list);
	}

	@Override
	protected void initView()
	{
		// gradeID is written back after each successful request, so the last grade used carries
		// over to the next visit.
		gradeId = PreferenceHelper.getInstance().getString("gradeID");
		subjectId = PreferenceHelper.getInstance().getString("subjectID");
		typeId = PreferenceHelper.getInstance().getString("typeid");
		userId = PreferenceHelper.getInstance().getString("uid");
		pageIndex = 0;
		goodsList = new ArrayList<ResourceInfo>();
	}

	@Override
	protected void initPresenter()
	{
		// loadGoods uses goodsListView on its no-network path and in its callbacks, so the list
		// view must already be bound when this runs.
		loadGoods();
	}

	@Override
	protected void initListener()
	{		
		goodsListView = (XListView) findViewById(R.id.listView);
		// Only pull-up loading is used; pull-to-refresh stays off, and its callback below is
		// empty.
		goodsListView.setPullRefreshEnable(false);
		goodsListView.setPullLoadEnable(true);
		backButton = (ImageView) findViewById(R.id.head_left);
		shareButton = (ImageView) findViewById(R.id.head_right);
		
		// The share button starts hidden, so showShareDialog is reached from it only once it is
		// made visible.
		shareButton.setVisibility(View.GONE);
		shareButton.setImageResource(R.drawable.title_btn_promotion);
		TextView titleView = (TextView) findViewById(R.id.head_title);
		titleView.setText("选课中心");
		
		subjectButton = (Button) findViewById(R.id.subjectButton);
		gradeButton = (Button) findViewById(R.id.gradeButton);
	}

	@Override
	protected void initData()
	{
		subjectButton.setOnClickListener(subjectClickListener);
		gradeButton.setOnClickListener(microGradeClickListener);
		
		goodsListView.setRefreshListener(new XListView.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// Do not add
			}

			@Override
			public void onLoadMore()
			{
				// With no further page and items already shown, a pull only updates the footer
				// text and sends no request.
				if(hasMore || goodsList.isEmpty()){
					loadGoods();
				}else{
					goodsListView.setFootText("全部更新完成");
				}
			}
		}, new String[]{TAG});
		
		// Both header buttons route to this activity's onClick, which switches on the view id.
		backButton.setOnClickListener(activity);
		shareButton.setOnClickListener(activity);
	}

	private View.OnClickListener subjectClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			showSubjectDialog();
		}
	};

	private View.OnClickListener microGradeClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			showMicroGradeDialog();
		}
	};

	private View.OnClickListener lessonGradeClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			showLessonGradeDialog();
		}
	};

	private View.OnClickListener dubbingGradeClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			showDubbingGradeDialog();
		}
	};

	private void showSubjectDialog()
	{
		if (optionList == null)
		{
			optionList = new ArrayList<NamedItem>();
		}
		else
		{
			optionList.clear();
		}
		// SubjectDao fills the cleared list in place, and the dialog's chosen index is later used
		// directly against optionList.
		SubjectDao.loadSubjects(optionList);
		// A synthetic "all" entry at index 0. The name field is the label shown in the list, and the
		// id field, empty here, becomes subjectId.
		NamedItem all = new NamedItem();
		all.setId("");
		all.setName("全部课程");
		optionList.add(0,all);
		if (optionList != null)
		{
			final int length = optionList.size();
			if (length < 1)
			{
				return;
			}
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("请选择学科");
			List<String> items = new ArrayList<String>();
			for (int i = 0; i < length; ++i)
			{
				items.add(optionList.get(i).getName());
			}
			// No item is preselected (-1). Choosing one dismisses the dialog and reloads at once,
			// with no confirm step.
			builder.setSingleChoiceItems(items.toArray(new String[items.size()]), -1, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					dialog.dismiss();
					NamedItem item = optionList.get(which);
					subjectId = item.getId();
					// Choosing "all", or any subject with an empty id, also clears the grade and
					// type filters.
					if (subjectId.equals("")||which==0)
					{
						gradeId = "";
						typeId = "";
					}
					// Resetting pageIndex and hasMore makes the next request ask for page 1 and
					// makes its response replace the list.
					pageIndex = 0;
					hasMore = false;
					loadGoods();
				}
			});

			builder.setNegativeButton("取消", null);
			final AlertDialog dialog = builder.create();
			dialog.setCancelable(true);
			dialog.show();
		}
	}

	/**
	 * The grade dialogs share one pattern: set gradeId and a fixed typeId, reset paging and
	 * reload, leaving subjectId unchanged. This one sets typeId 1, the dubbing dialog 6 and the
	 * micro dialog 2.
	 */
	private void showLessonGradeDialog()
	{
		if (optionList == null)
		{
			optionList = new ArrayList<NamedItem>();
		}
		else
		{
			optionList.clear();
		}
		GradeDao.loadGrades(optionList);
		if (optionList != null)
		{
			final int length = optionList.size();
			if (length < 1)
			{
				return;
			}
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("请选择课本年级");
			List<String> items = new ArrayList<String>();

			for (int i = 0; i < length; ++i)
			{
				items.add(optionList.get(i).getName());
			}
			builder.setSingleChoiceItems(items.toArray(new String[items.size()]), -1, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					dialog.dismiss();
					if (which < optionList.size())
					{
						NamedItem item = optionList.get(which);
						gradeId = item.getId();
						pageIndex = 0;
						hasMore = false;
						typeId = String.valueOf(1);
						loadGoods();
					}
				}
			});

			builder.setNegativeButton("取消", null);
			final AlertDialog dialog = builder.create();
			dialog.setCancelable(true);
			dialog.show();
		}
	}

	private void showDubbingGradeDialog()
	{
		if (optionList == null)
		{
			optionList = new ArrayList<NamedItem>();
		}
		else
		{
			optionList.clear();
		}
		GradeDao.loadGrades(optionList);
		if (optionList != null)
		{
			final int length = optionList.size();
			if (length < 1)
			{
				return;
			}
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("请选择配音年级");
			List<String> items = new ArrayList<String>();

			for (int i = 0; i < length; ++i)
			{
				items.add(optionList.get(i).getName());
			}
			builder.setSingleChoiceItems(items.toArray(new String[items.size()]), -1, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					dialog.dismiss();
					if (which < optionList.size())
					{
						NamedItem item = optionList.get(which);
						gradeId = item.getId();
						pageIndex = 0;
						hasMore = false;
						typeId = String.valueOf(6);
						loadGoods();
					}
				}
			});

			builder.setNegativeButton("取消", null);
			final AlertDialog dialog = builder.create();
			dialog.setCancelable(true);
			dialog.show();
		}
	}

	private void showMicroGradeDialog()
	{
		if (optionList == null)
		{
			optionList = new ArrayList<NamedItem>();
		}
		else
		{
			optionList.clear();
		}
		GradeDao.loadGrades(optionList);
		if (optionList != null)
		{
			final int length = optionList.size();
			if (length < 1)
			{
				return;
			}
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("请选择微课年级");
			List<String> items = new ArrayList<String>();

			for (int i = 0; i < length; ++i)
			{
				items.add(optionList.get(i).getName());
			}
			builder.setSingleChoiceItems(items.toArray(new String[items.size()]), -1, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					dialog.dismiss();
					NamedItem item = optionList.get(which);
					gradeId = item.getId();
					pageIndex = 0;
					hasMore = false;
					typeId = String.valueOf(2);
					loadGoods();
				}
			});

			builder.setNegativeButton("取消", null);
			final AlertDialog dialog = builder.create();
			dialog.setCancelable(true);
			dialog.show();
		}
	}
	
	/**
	 * Offers two targets: the positive button shares to the timeline scene and the negative button
	 * to a chat session scene, both through shareToWeChat.
	 */
	private void showShareDialog()
	{
		if(MyApplication.getWxApi().isWXAppInstalled())
		{
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("1.点击下面按钮，分享到微信群或朋友圈；\n2.将分享后的界面截图发送至微信号13800000000，联系客服领取红包。");
		builder.setTitle("分享有礼");
		builder.setPositiveButton("朋友圈", new AlertDialog.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				shareToWeChat(SendMessageToWX.Req.WXSceneTimeline);
			}
		});
		builder.setNegativeButton("微信群", new AlertDialog.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				shareToWeChat(SendMessageToWX.Req.WXSceneSession);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void shareToWeChat(int scene)
	{
		// Sends nothing when the application has no WeChat API instance.
		if(MyApplication.getWxApi()!=null)
		{
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = "http://www.courses.example";
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = "小学同步课堂，小学微课堂，分享领红包，www.courses.example";
			msg.description = "示例学堂出品，www.courses.example";
			// The thumbnail is decoded from a bundled drawable on each share.
			Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon_share_logo);
			msg.setThumbImage(thumb);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// transaction only has to identify this request, so the current time in milliseconds
			// is used.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = scene;
			MyApplication.getWxApi().sendReq(req);
		}
	}

	private void loadGoods()
	{
		// Without network no request is made. The load-more state is ended and the footer is reset
		// to its "pull for more" text, so the user can retry by pulling again.
		if (!NetworkUtils.isNetworkAvailable(activity))
		{
			ToastUtil.show(activity, R.drawable.tips_error, R.string.global_no_internet);
			goodsListView.onLoadMoreComplete();
			goodsListView.setFootText("上拉或点击查看更多课程");
			return;
		}
		// Matched by hideLoading in both callbacks, except on a cancelled failure.
		showLoading();
		final String requestTag = String.valueOf(new Random().nextLong());
		RequestConfig config = MyApplication.getAppInfo(requestTag);
		// Pages are 1-based on the wire: pageIndex 0 requests page 1, and pageIndex 1 requests
		// page 2.
		final GoodsListRequest request = new GoodsListRequest(config, subjectId, gradeId, typeId, userId, pageIndex + 1);
		HttpClient.execute(request.fetch(), tag, new HttpCallback()
		{
			@Override
			public void onSuccess(final String result)
			{
				// A null map is handled further down as a parse failure, with a generic error
				// toast.
				final Map<String, Object> map = request.parseList(result);
				hideLoading();
				if (map != null)
				{
					String code = (String) map.get("code");
					List<ResourceInfo> list = (List<ResourceInfo>) map.get("goodsList");
					if ("200".equals(code))
					{
						// Only a successful code saves the grade filter; subject and type are not
						// persisted here.
						PreferenceHelper.getInstance().putString("gradeID",gradeId);
						if (list != null && list.size() > 0)
						{
							// hasMore still holds its value from before this response. It is false
							// after a filter change or on the first load, so the list is replaced,
							// and true while paging, so the page is appended.
							if(!hasMore)
							{
								goodsList.clear();
							}
							// Twelve or more items counts as a full page. Example: pageIndex 0, 12
							// items arrive, pageIndex becomes 1 and the next pull asks for page 2.
							// If that page returns 5 items, hasMore turns false and pull-up
							// loading is disabled.
							if (list.size() >= 12)
							{
								goodsListView.setPullLoadEnable(true);
								pageIndex += 1;
								hasMore = true;
								goodsListView.setFootText("上拉或点击查看更多课程");
							}
							else
							{
								goodsListView.setPullLoadEnable(false);
								hasMore = false;
								goodsListView.setFootText("全部更新完成");
							}
							for(ResourceInfo info : list)
							{
								goodsList.add(info);
							}
							refreshGoodsList();
						}
						else
						{
							// An empty page also ends paging; on a first page the old items are
							// removed, otherwise the items already shown stay as they were.
							if(!hasMore)
							{
								goodsList.clear();
								refreshGoodsList();
							}
							hasMore = false;
							goodsListView.setFootText("全部更新完成");
						}
					}
					else
					{
						goodsListView.setFootText("上拉或点击查看更多课程");
						String msg = (String) map.get("msg");
						ToastUtil.show(activity, R.drawable.tips_error, msg);
					}
				}
				else
				{
					goodsListView.setFootText("上拉或点击查看更多课程");
					ToastUtil.show(activity, R.drawable.tips_error, "出问题了，请重试");
				}
				// Reached on every success path, so the load-more spinner always stops.
				goodsListView.onLoadMoreComplete();
			}

			@Override
			public void onFailure(final Call call, final Exception e)
			{
				// When the call was cancelled, the callback returns at once, leaving the loading
				// indicator and footer as they are.
				if (call.isCanceled())
				{
					return;
				}
				hideLoading();
				goodsListView.onLoadMoreComplete();
				goodsListView.setFootText("上拉或点击查看更多课程");
				ToastUtil.show(activity, R.drawable.tips_error, "出问题了，请重试");
			}
		});
	}

	private void refreshGoodsList()
	{
		// goodsList is nulled in onDestroy, so a delayed MSG_REFRESH_GOODS that arrives after
		// destruction stops here.
		if (goodsList == null)
		{
			return;
		}
		if (goodsAdapter == null)
		{
			// The first refresh attaches the adapter and schedules one more refresh 200 ms later.
			// That later refresh finds the adapter already set and only notifies it.
			goodsAdapter = new BookAdapter(GoodsStoreActivity.this, goodsList);
			goodsListView.setAdapter(goodsAdapter);
			handler.sendEmptyMessageDelayed(MSG_REFRESH_GOODS, 200L);
		}
		else
		{
			goodsAdapter.notifyDataSetChanged();
		}
	}
	
	public void openGoodsDetail(ResourceInfo bookInfo)
	{
		Intent intent = new Intent(activity, GoodsDetailActivity.class);
		Bundle bundle = new Bundle();
		// The detail screen receives only the book id, under the key goodsID.
		bundle.putString("goodsID", bookInfo.getBookId());
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_GOODS_DETAIL);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Both lists are emptied before their references are dropped, and the inherited activity
		// field is nulled last.
		if(goodsList !=null)
			goodsList.clear();
		goodsList = null;
		if(optionList != null)
			optionList.clear();
		optionList = null;
		goodsListView = null;
		typeId = null;
		subjectId = null;
		gradeId = null;
		goodsAdapter = null;
		userId = null;
		activity = null;
	}


	@Override
	public void onClick(View v)
	{
		switch(v.getId()) {
		case R.id.head_left:
			onBackPressed();
			break;
		case R.id.head_right:
			showShareDialog();
			break;
		default:
			break;
		}
		// The base class onClick still runs after the header cases are handled.
		super.onClick(v);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When the detail screen finishes with the same code it was started with (200), this
		// screen closes too.
		if(requestCode==REQUEST_GOODS_DETAIL&&resultCode==REQUEST_GOODS_DETAIL) {
			onBackPressed();
		}
	}
	/**
	 * 监听返回按钮
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through onBackPressed, and false is returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
		}
		return false;
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
}
