/*
 * Lets a user search essays by grade, genre and a short keyword, page through the results in an
 * XListView, view favourites saved in preferences, or open the material and technique menus. The
 * confirm button resets paging state and calls loadEssays. The network callback in loadEssays
 * appends to or replaces the shared essays list, rebuilds the adapter and decides whether more
 * pages exist. A search starts at level "4". When a page returns fewer than 50 items, it moves to
 * level "3" from page 1. The spinner listeners keep gradeId and typeId in step with the fixed
 * lists built in initView.
 */
package com.brimera.MicroClassPhone.tool.zuowen.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.brimera.MicroClassPhone.tool.zuowen.model.ZuowenItem;
import com.brimera.MicroClassPhone.tool.zuowen.model.ZuowenPair;
import com.brimera.MicroClassPhone.tool.zuowen.request.ZuowenListRequest;
import com.base.BaseActivity;
import com.base.PreferenceHelper;
import com.net.http.HttpClient;
import com.net.http.RequestConfig;
import com.net.http.HttpCallback;
import com.util.NetworkUtils;
import com.util.ScreenUtil;
import com.util.StringUtils;
import com.view.ToastUtil;
import com.view.xlist.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.Call;

import org.json.JSONObject;

public class ZuowenListActivity extends BaseActivity {

	private ImageView backButton;
	private TextView titleText;
	private ImageView promoteButton;

	private Spinner gradeSpinner;
	private Spinner typeSpinner;
	private EditText contentEdit;
	private ImageButton confirmButton;

	// 初始化年级、题材信息
	private List<ZuowenPair> gradeItems;
	private List<ZuowenPair> typeItems;
	/**
	 * An empty string means no grade filter. gradeSelectedListener sets this from the value of the
	 * chosen pair.
	 */
	private String gradeId;
	private String typeId;
	private List<ZuowenItem> essays; // 作文数据
	private XListView listView;
	private ImageView bgImageView;

	/**
	 * The page requested by the next loadEssays, starting at 1. It is only incremented after a
	 * full page of 50 items arrives.
	 */
	private int pageIndex;
	/**
	 * The search level sent with each request. It starts at "4" and drops to "3" once level "4"
	 * runs out. It is also handed to every adapter and to the content screen.
	 */
	private String level;
	/**
	 * When false, the next successful load replaces essays instead of appending to it. onLoadMore
	 * only requests a page while this is true.
	 */
	private boolean hasMore;
	private static final String MODULE_NAME = "ZUOWEN";
	private View sucaiView;// 备考素材
	private View jiqiaoView;// 作文技巧
	private View favoriteView;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left:
			onBackPressed();
			break;
		case R.id.head_right:
			showPromotionDialog();
			break;
		case R.id.confirmButton: // 查找作文
			// Starts a fresh search: hasMore false makes the first result page replace the current
			// rows, and paging restarts at page 1 of level "4".
			hasMore = false;
			pageIndex = 1;
			level = "4";
			loadEssays();
			break;
		case R.id.zuowenFavoriteView: // 我的收藏
			// Favourites are stored as one preference string of JSON objects joined by '|'. A
			// value of a single character is treated as empty.
			String pref = PreferenceHelper.getInstance().getString(
					"zuowenFavorite");
			if (StringUtils.isNotEmpty(pref) && pref.length() > 1) {
				String[] collections = pref.split("\\|");
				essays.clear();
				// A malformed entry ends parsing at that point, and the entries parsed before it
				// stay in the list.
				try {
					for (String s : collections) {
						JSONObject json = new JSONObject(s);
						ZuowenItem item = new ZuowenItem();
						item.setName(json.getString("name"));
						item.setZuowenId(json.getString("zuowenid"));
						item.setRemark(json.getString("level"));
						item.setTypeId(json.getString("typeid"));
						item.setWordId(json.getString("wordid"));
						item.setGradeId(json.getString("gradeid"));
						essays.add(item);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The whole favourite list is shown at once, so pull-up loading is turned off. The
				// current level is passed to the adapter unchanged.
				if (essays.size() > 0) {
					listView.setPullLoadEnable(false);
					bgImageView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					ZuowenListAdapter adapter = new ZuowenListAdapter(this,
							essays, level);
					listView.setAdapter(adapter);
				}
			} else {
				ToastUtil.show(activity, R.drawable.tips_warning, "没有收藏的作文", 2000);
			}
			break;
		case R.id.zuowenSucaiView:
			// Both menu entries open ZuowenMenuListActivity and differ only in the typeID extra:
			// "2" here and "1" below.
			if (NetworkUtils.isNetworkAvailable(activity)) {
				Intent intent = new Intent(activity,
						ZuowenMenuListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("typeID", "2");
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				ToastUtil.show(activity, R.drawable.tips_warning, "请连接网络");
			}
			break;
		case R.id.zuowenjiqiaoView:
			if (NetworkUtils.isNetworkAvailable(activity)) {
				Intent intent = new Intent(activity,
						ZuowenMenuListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("typeID", "1");
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				ToastUtil.show(activity, R.drawable.tips_warning, "请连接网络");
			}
			break;

		default:
			break;
		}
		// super.onClick runs after every case, including the ones handled above.
		super.onClick(v);
	}

	/**
	 * Choosing the positive button dismisses the dialog and then opens this app's store page
	 * through openMarket.
	 */
	private void showPromotionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("好评并截图发送至客服微信13000000000即可半价优惠");
		builder.setTitle("推广有礼");
		builder.setPositiveButton("参加", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				openMarket();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	private void openMarket() {
		try {
			String urlString = "market://details?id="
					+ ScreenUtil.getPackageName(activity);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(urlString));
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills typeItems in spinner display order, and the first entry's empty value means no genre
	 * filter. Order matters because typeSelectedListener looks entries up by spinner position.
	 */
	private void initTypeItems() {
		if (typeItems != null) {
			// 添加题材信息
			typeItems.add(new ZuowenPair("全部体裁", ""));
			typeItems.add(new ZuowenPair("写人", "11"));
			typeItems.add(new ZuowenPair("叙事", "12"));
			typeItems.add(new ZuowenPair("写景", "13"));
			typeItems.add(new ZuowenPair("游记", "31"));
			typeItems.add(new ZuowenPair("看图", "34"));
			typeItems.add(new ZuowenPair("想象", "35"));
			typeItems.add(new ZuowenPair("话题", "36"));
			typeItems.add(new ZuowenPair("议论文", "15"));
			typeItems.add(new ZuowenPair("说明文", "16"));
			typeItems.add(new ZuowenPair("读后感", "21"));

		}
	}

	/**
	 * 初始化年级列表
	 */
	private void initGradeItems() {
		// The empty value of the first entry stands for all grades. Spinner positions map straight
		// onto indices of this list.
		if (gradeItems != null) {
			// 添加年级信息
			gradeItems.add(new ZuowenPair("全部年级", ""));
			gradeItems.add(new ZuowenPair("一年级", "11"));
			gradeItems.add(new ZuowenPair("二年级", "12"));
			gradeItems.add(new ZuowenPair("三年级", "13"));
			gradeItems.add(new ZuowenPair("四年级", "14"));
			gradeItems.add(new ZuowenPair("五年级", "15"));
			gradeItems.add(new ZuowenPair("六年级", "16"));
		}
	}

	/**
	 * Linear search by value that returns the label of the first match, or an empty string if none
	 * matches. For example, "14" gives 四年级 and "" gives 全部年级.
	 */
	public String getGradeName(String id) {
		String result = "";

		for (ZuowenPair zuowenPair : gradeItems) {
			if (zuowenPair.getValue().equals(id)) {
				result = zuowenPair.getKey();
				break;
			}
		}

		return result;
	}

	/**
	 * Same lookup over typeItems; an id that matches no entry yields an empty string.
	 */
	public String getTypeName(String id) {
		String result = "";

		for (ZuowenPair zuowenPair : typeItems) {
			if (zuowenPair.getValue().equals(id)) {
				result = zuowenPair.getKey();
				break;
			}
		}
		return result;
	}

	/**
	 * Validates the filters, requests page pageIndex at the current level, and merges the result
	 * in the callback. The callback may call this method again to move from level "4" to "3", so
	 * one search can issue two requests.
	 */
	private void loadEssays() {
		// Null ids become empty strings so they can be sent with the request and checked below.
		if (StringUtils.isEmpty(gradeId)) {
			gradeId = "";
		}
		if (StringUtils.isEmpty(typeId)) {
			typeId = "";
		}
		String content = contentEdit.getText().toString().trim();
		// At least one of grade, genre or keyword is required; with all three empty, no request is
		// made.
		if (StringUtils.isEmpty(gradeId) && StringUtils.isEmpty(typeId)
				&& StringUtils.isEmpty(content)) {
			ToastUtil.show(activity, R.drawable.tips_warning, "请选择年级或题材，或输入关键词");
			return;
		}
		// A keyword longer than six characters after trimming is rejected before any request is
		// sent.
		if (content.length() > 6) {
			ToastUtil.show(activity, R.drawable.tips_warning, "请输入较短的字词！");
			return;
		}
		if (NetworkUtils.isNetworkAvailable(activity) && !activity.isFinishing()) {
			contentEdit.clearFocus();
			showLoading();
			final RequestConfig config = MyApplication
					.getAppInfo(String.valueOf(new Random().nextLong()));
			final ZuowenListRequest request = new ZuowenListRequest(config,
					content, gradeId, typeId, level, pageIndex);

			HttpClient.execute(request.fetchList(), tag,
					new HttpCallback() {

						@Override
						public void onSuccess(String response) {
							// parse data
							List<ZuowenItem> items = request.parseList(response);
							hideLoading();
							if (items != null && items.size() > 0) {
								bgImageView.setVisibility(View.GONE);
								listView.setVisibility(View.VISIBLE);

								// On a fresh search hasMore is false, so the old rows are dropped.
								// On pull-up it is true and the page is appended. After the level
								// switch below sets hasMore, level "3" results follow the level
								// "4" ones.
								if (!hasMore) {
									essays.clear();
								}

								for (ZuowenItem item : items) {
									essays.add(item);
								}

								// A new adapter is created for every page instead of refreshing
								// the existing one.
								ZuowenListAdapter adapter = new ZuowenListAdapter(
										ZuowenListActivity.this, essays, level);
								listView.setAdapter(adapter);

								// A page of fewer than 50 items ends the current level. For
								// example, if level "4" returns 8 items, level becomes "3", paging
								// restarts at 1, and because fewer than 10 essays are listed,
								// level "3" is fetched at once. With 30 items, the user must pull
								// up to reach it. At level "3", a short page ends paging.
								if (items.size() < 50) {
									if (level.equals("4")) {
										level = "3";
										listView.setPullLoadEnable(true);
										pageIndex = 1;
										hasMore = true;
										listView.setFootText("上拉查看更多");

										if (essays.size() < 10) {
											loadEssays();
										}
									} else {
										listView.setPullLoadEnable(false);
										hasMore = false;
										listView.setFootText("全部更新完成");
									}
								} else {
									// A full page of 50 may mean more remain at this level, so the
									// next pull-up asks for pageIndex + 1.
									listView.setPullLoadEnable(true);
									pageIndex++;
									hasMore = true;
									listView.setFootText("上拉查看更多");
								}
							} else {
								// An empty page at level "4" falls back to level "3" while fewer
								// than 10 essays are listed. pageIndex and hasMore are kept as
								// they are for that request.
								if (level.equals("4")) {

									if (essays.size() < 10) {
										level = "3";
										loadEssays();
									} else {
										ToastUtil.show(activity,
												R.drawable.tips_warning, "没有啦！");
									}
								} else {
									ToastUtil.show(activity,
											R.drawable.tips_warning, "没有啦！");
								}
							}
						}

						@Override
						public void onFailure(Call call, Exception e) {
							// Cancelled calls skip both hideLoading and the error toast.
							if (!call.isCanceled()) {
								hideLoading();
								ToastUtil.show(activity,
										R.drawable.tips_error, "没有找到，再试试吧！");
							}
						}
					});
		} else {
			ToastUtil.show(activity, R.drawable.tips_warning, "请连接网络");
		}
	}

	private AdapterView.OnItemSelectedListener gradeSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Indexing by position works because the grade spinner adapter is filled from
			// gradeItems in the same order.
			ZuowenPair value = gradeItems.get(position);

			if (value != null) {
				gradeId = value.getValue();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	private AdapterView.OnItemSelectedListener typeSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			ZuowenPair value = typeItems.get(position);

			if (value != null) {
				typeId = value.getValue();

			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Position 0 is ignored, and position n opens essays[n - 1]. Positions past the end of
			// essays return early.
			if (position == 0 || essays.size() <= position - 1) {
				return;
			}

			final ZuowenItem item = essays.get(position - 1);

			// 打开内容列表
			if (item != null) {
				Intent intent = new Intent(activity,
						ZuowenContentActivity.class);

				Bundle extra = new Bundle();
				extra.putString("id", item.getZuowenId());
				extra.putString("name", item.getName());
				// The activity's current level is sent rather than one taken from the item, so a
				// favourite opens with whatever level the last search left.
				extra.putString("level", level);
				extra.putString("writer", item.getWriter());
				extra.putString("wordid", item.getWordId());
				extra.putString("type", item.getTypeId());
				extra.putString("grade", item.getGradeId());

				intent.putExtras(extra);
				startActivity(intent);
			}
		}
	};

	@Override
	protected void initWindow() {
		setContentView(R.layout.tool_zuowen_activity);
	}

	/**
	 * Reads views found in initListener and lists built in initView, so both must have run first.
	 * Each spinner adapter is filled from its pair list in order, which keeps spinner positions
	 * aligned with list indices for the selection listeners.
	 */
	@Override
	protected void initPresenter() {
		titleText.setText("作文大全");
		promoteButton.setVisibility(View.GONE);

		promoteButton.setImageResource(R.drawable.title_btn_promotion);

		// 初始化年级与题材
		if (gradeItems != null && gradeItems.size() > 0) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.simple_spinner_item);

			for (int i = 0, n = gradeItems.size(); i < n; i++) {
				adapter.add(gradeItems.get(i).getKey());
			}

			// 设置列表样式
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			gradeSpinner.setAdapter(adapter);
		}

		// 题材
		if (typeItems != null && typeItems.size() > 0) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.simple_spinner_item);

			for (int i = 0, n = typeItems.size(); i < n; i++) {
				adapter.add(typeItems.get(i).getKey());
			}

			// 设置列表样式
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			typeSpinner.setAdapter(adapter);
		}

	}

	/**
	 * Looks up every view that the other init methods and listeners use, then sets the list to
	 * pull-up loading only.
	 */
	@Override
	protected void initListener() {
		backButton = (ImageView) this.findViewById(R.id.head_left);
		titleText = (TextView) this.findViewById(R.id.head_title);
		promoteButton = (ImageView) this.findViewById(R.id.head_right);
		gradeSpinner = (Spinner) this.findViewById(R.id.gradeSpinner);
		typeSpinner = (Spinner) this.findViewById(R.id.typeSpinner);
		confirmButton = (ImageButton) this.findViewById(R.id.confirmButton);
		listView = (XListView) this.findViewById(R.id.zuowenListView);
		bgImageView = (ImageView) this.findViewById(R.id.bgImageView);
		contentEdit = (EditText) this.findViewById(R.id.contentEdit);
		favoriteView = this.findViewById(R.id.zuowenFavoriteView);
		sucaiView = this.findViewById(R.id.zuowenSucaiView);
		jiqiaoView = this.findViewById(R.id.zuowenjiqiaoView);
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(true);
		listView.setFootText("上拉查看更多");
	}

	@Override
	protected void initData() {
		// Clicks on these views are routed to this activity's onClick.
		backButton.setOnClickListener(this);
		promoteButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);

		gradeSpinner.setOnItemSelectedListener(gradeSelectedListener);
		typeSpinner.setOnItemSelectedListener(typeSelectedListener);

		listView.setOnItemClickListener(itemClickListener);
		favoriteView.setOnClickListener(this);

		jiqiaoView.setOnClickListener(this);
		sucaiView.setOnClickListener(this);

		listView.setRefreshListener(new XListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
			}

			@Override
			public void onLoadMore() {
				// Pull-up loads the next page only while hasMore is set; otherwise it just shows
				// the finished footer text.
				if (hasMore) {
					loadEssays();
				} else {
					listView.setFootText("全部更新完成");
				}
			}
		}, new String[] { MODULE_NAME });

	}

	@Override
	protected void initArgs(Bundle bundle) {

	}

	/**
	 * Builds the filter lists and sets the search to page 1 of level "4". essays must exist before
	 * any click or callback touches it.
	 */
	@Override
	protected void initView() {
		gradeItems = new ArrayList<ZuowenPair>();
		typeItems = new ArrayList<ZuowenPair>();

		initGradeItems();
		initTypeItems();
		essays = new ArrayList<ZuowenItem>();
		pageIndex = 1;
		level = "4";
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Empties and drops the lists once the activity is destroyed.
		if (essays != null) {
			essays.clear();
		}

		essays = null;

		if (gradeItems != null) {
			gradeItems.clear();
		}

		gradeItems = null;

		if (typeItems != null) {
			typeItems.clear();
		}

		typeItems = null;
	}

}
