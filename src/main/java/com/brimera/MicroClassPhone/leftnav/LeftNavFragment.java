/*
 * Shows the side navigation panel: a header with the user's avatar and names, and a fixed list of
 * entries that each lead, by their string key, to a screen, a dialog or a WeChat share.
 * onCreateView builds the views and the entry list, then onActivityCreated attaches the adapter
 * and the item listener and fills the header. The header is filled again on each onResume from the
 * latest stored user, the MyApplication.initialized flag and the stored nickname and username
 * preferences. The context comes only from newInstance and serves adapters, intents, dialogs and
 * network checks.
 */
package com.brimera.MicroClassPhone.leftnav;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.basedata.NamedItem;
import com.brimera.MicroClassPhone.database.UserDao;
import com.brimera.MicroClassPhone.database.UserInfo;
import com.brimera.MicroClassPhone.goods.GoodsStoreActivity;
import com.brimera.MicroClassPhone.login.LoginActivity;
import com.brimera.MicroClassPhone.login.RegisterActivity;
import com.brimera.MicroClassPhone.main.ApiPaths;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.brimera.MicroClassPhone.user.AboutActivity;
import com.brimera.MicroClassPhone.user.HelpCenterActivity;
import com.brimera.MicroClassPhone.user.UserCenterActivity;
import com.brimera.MicroClassPhone.user.WeiDianActivity;
import com.base.PreferenceHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.util.BitmapUtils;
import com.util.log.Logger;
import com.util.NetworkUtils;
import com.util.ScreenUtil;
import com.util.StorageUtils;
import com.util.StringUtils;
import com.view.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 侧边导航栏对应的Fragment
 */
@SuppressLint("ValidFragment")
public class LeftNavFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "LeftMenuFragment";

    /**
     * These keys tie each NavItem to its branch in the item click switch; a tapped entry whose key
     * matches no case does nothing.
     */
    public static final String PSW_KEY = "psw";
    public static final String SHARE_KEY = "share";
    public static final String UPDATE_KEY = "update";
    public static final String KEFU_KEY = "kefu";
    public static final String STORE_KEY = "store";
    public static final String PARENTS_KEY = "parents";
    public static final String TV_KEY = "tv";
    public static final String EDITION_UPDATE_ACTION = "com.editionUpdate";
    private int selectedPosition = -1;
    /**
     * Set only by newInstance; setupAdapter does nothing while it is null.
     */
    private Context context;
    private List<NavItem> navItems;
    private List<NamedItem> menuItemInfos;
    private ListView listView;
    private LeftNavAdapter adapter;
    private TextView userNameView;
    private ImageView avatarView;
    private TextView nickNameView;

    /**
     * Use this factory so the context field is set before the views are built.
     */
    public static LeftNavFragment newInstance(Context context) {
        LeftNavFragment f = new LeftNavFragment();
        f.context = context;
        return f;
    }

    /**
     * 设置适配器
     */
    private void setupAdapter() {
        // The adapter holds the navItems list instance itself, so on later calls a notify is
        // enough to show changes made to that list.
        if (context != null) {
            if (adapter == null) {
                adapter = new LeftNavAdapter(context, navItems);
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 更新用户信息
     */
    private void refreshUserInfo() {
        // There are three outcomes. With no stored user or an empty uid, the header shows the
        // login prompt and the default avatar. With a user but MyApplication.initialized false, it
        // shows the login prompt and leaves the avatar as it was. Otherwise the nickname, phone
        // and avatar are filled.
        UserInfo userInfo = UserDao.findLatestUser();
        if (userInfo == null || userInfo.getUid().equals("")) {
            avatarView.setImageResource(R.drawable.avatar_big);
            nickNameView.setText("登录注册");
            userNameView.setText("");
        } else {
            if (MyApplication.initialized) {

                String nickName = PreferenceHelper.getInstance().getString("nickname");
                // An empty stored nickname shows a prompt to set one instead.
                if (StringUtils.isNotEmpty(nickName)) {
                    nickNameView.setText(nickName);
                } else {
                    nickNameView.setText("设置昵称");
                }

                String phone = PreferenceHelper.getInstance().getString("username");
                // The phone line is only made visible and set when a username is stored; otherwise
                // it keeps its previous text and visibility.
                if (StringUtils.isNotEmpty(phone)) {

                    userNameView.setVisibility(View.VISIBLE);
                    userNameView.setText(phone);
                }
                // The avatar file is named after the stored username, so username abc gives the
                // image dir, a separator, then abc.png. A file saved there wins over the network
                // copy.
                String avatarFileName = StorageUtils.getImageDir() + File.separator + phone + ".png";
                if (new File(avatarFileName).exists()) {
                    avatarView.setImageBitmap(BitmapUtils.decodeFile(avatarFileName, 0));
                } else {
                    // With username abc this becomes the img_school_app_url host followed by
                    // /face/abc.png.
                    String url = ApiPaths.getHost("img_school_app_url") + "/face/" + phone + ".png";
                    if (StringUtils.isNotEmpty(url)) {
                        // RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888. The default
                        // avatar covers an empty URI or a failed load.
                        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                        builder.bitmapConfig(Bitmap.Config.RGB_565);
                        builder.cacheInMemory(true);
                        builder.showImageForEmptyUri(R.drawable.avatar_big);
                        builder.showImageOnFail(R.drawable.avatar_big);
                        builder.imageScaleType(ImageScaleType.EXACTLY);
                        DisplayImageOptions options = builder.build();

                        // 从网络加载头像
                        ImageLoader.getInstance().displayImage(url, avatarView, options, new SimpleImageLoadingListener() {

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // Replaces the loaded image with a round copy so the header shows
                                // a circular avatar.
                                avatarView.setImageBitmap(BitmapUtils.toRoundBitmap(loadedImage));
                            }

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }
                        });
                    } else {
                        avatarView.setImageResource(R.drawable.avatar_big);
                    }
                }
            } else {
                nickNameView.setText("登录注册");
                userNameView.setText("");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate");

    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.debug(TAG, "onStart");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so listView and navItems already exist for the adapter and the
        // listener set up below.
        Logger.debug(TAG, "onActivityCreated");
        // 设置适配器
        setupAdapter();
        // 设置监听器
        setupItemClickListener();
        // 刷新用户信息
        refreshUserInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreateView");
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.main_activity_leftnavigation_layout, container, false);
        listView = (ListView) view.findViewById(R.id.listView);
        avatarView = (ImageView) view.findViewById(R.id.avatarImageView);
        nickNameView = (TextView) view.findViewById(R.id.mainNameText);
        userNameView = (TextView) view.findViewById(R.id.nameText);
        ViewGroup viewGroup = (ViewGroup) view.findViewById(R.id.nameView);
        viewGroup.setOnClickListener(this);
        // Building the list only when it is null keeps the instance the adapter may already hold
        // if the view is created again.
        if (navItems == null) {
            navItems = new ArrayList<NavItem>();
            // List order is the row order, and click positions index this list directly.
            navItems.add(new NavItem("家长中心", "sidebar_ic_parents", PARENTS_KEY));
            navItems.add(new NavItem("重置密码", "sidebar_ic_psw", PSW_KEY));
            navItems.add(new NavItem("电脑电视", "sidebar_ic_tv", TV_KEY));
            navItems.add(new NavItem("分享有礼", "sidebar_ic_comment", SHARE_KEY));
            navItems.add(new NavItem("联系客服", "sidebar_ic_kefu", KEFU_KEY));
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG, "leftMenu>>onResume");
        // Refreshing on every resume picks up a login, logout or profile change made in the
        // screens this panel opens.
        refreshUserInfo();
    }

    /**
     * 设置点击事件监听器
     */
    private void setupItemClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter reads this same list, so the clicked position matches the row shown.
                NavItem item = navItems.get(position);
                if (item == null) {
                    return;
                }
                switch (item.getKey()) {
                    case SHARE_KEY:
                        showShareDialog();
                        break;
                    case STORE_KEY:
                        openGoodsStore();
                        break;
                    case KEFU_KEY:
                        // Without a network connection the feedback screen is not opened and no
                        // message is shown.
                        if (NetworkUtils.isNetworkAvailable(context)) {
                            FeedbackAPI.openFeedbackActivity();
                        }
                        break;
                    case PARENTS_KEY:
                        // When the app is not initialized the login screen opens instead; when it
                        // is initialized but offline, nothing happens.
                        if (MyApplication.initialized) {
                            if (NetworkUtils.isNetworkAvailable(context)) {
                                openUserCenter();
                            }
                        } else {
                            openLogin();
                        }
                        break;
                    case PSW_KEY:
                        openResetPassword();
                        break;
                    case TV_KEY:
                        showPcTvInstallDialog();
                        break;
                }

            }
        });
    }

    private void openResetPassword() {
        // The boolean extras travel in one Bundle, and their names must match the keys the
        // receiving activity reads.
        Intent intent = new Intent(context, RegisterActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isFromLogin", false);
        bundle.putBoolean("isResetPassword", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 在应用市场给个好评
     */
    private void openAppStore() {
        try {
            // The market scheme opens the store page for this app's package. If no app handles it,
            // startActivity throws, and the catch below shows an error toast.
            String appPackageName = ScreenUtil.getPackageName(context);
            String urlString = "market://details?id=" + appPackageName;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(urlString));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(context, R.drawable.tips_error, "找不到应用商店！");
        }
    }

    private void shareToWeChat(int index) {
        // Returns silently when the API object is missing or WeChat is not installed, so the share
        // dialog just closes.
        if (MyApplication.getWxApi() == null) {
            return;
        }

        if (MyApplication.getWxApi().isWXAppInstalled()) {

            // 初始化一个WXWebpageObject对象
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = "http://www.edu-app.example";

            // 用WXWebpageObject对象初始化一个WXMediaMessage对象
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = "小学同步课堂，小学微课堂，分享领红包，www.edu-app.example";
            msg.description = "启明学堂出品，www.edu-app.example";
            // The share thumbnail is decoded from a bundled drawable.
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_share_logo);
            msg.setThumbImage(bmp);

            // 构造一个Req
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds serves as the request's transaction id.
            req.transaction = String.valueOf(System.currentTimeMillis());
            // transaction字段用于唯一标识一个请求
            req.message = msg;
            // index is a scene constant from SendMessageToWX.Req: WXSceneTimeline posts to
            // Moments, WXSceneSession to a chat.
            req.scene = index;
            // 调用api接口发送数据到微信
            MyApplication.getWxApi().sendReq(req);
        }
    }

    /**
     * 电脑电视版安装说明弹窗
     */
    private void showPcTvInstallDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String msg = "1.打开电脑浏览器输入www.edu-app.example，下载电脑PC版或电视版安装包。\n" + "2.电脑PC版安装包下载完后，直接双击安装。\n" + "3.电视版安装包下载完后，拷贝到U盘，插入电视USB口安装。";
        builder.setMessage(msg);
        builder.setTitle("电脑电视版安装说明");
        builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void showShareDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String msg = "1.点击下面按钮，分享到微信群或朋友圈；\n" + "2.将分享后的界面截图发送至微信号13000000000，联系客服领取红包。";
        builder.setMessage(msg);
        builder.setTitle("分享有礼");
        // The positive button shares to the timeline and the negative one to a chat, each closing
        // the dialog first.
        builder.setPositiveButton("朋友圈", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                shareToWeChat(SendMessageToWX.Req.WXSceneTimeline);
            }
        });
        builder.setNegativeButton("微信群", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                shareToWeChat(SendMessageToWX.Req.WXSceneSession);
            }
        });
        builder.create().show();
    }

    private void showRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("跳转到应用市场并发表评论");
        builder.setTitle("给个好评");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openAppStore();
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

    private void showCustomerServiceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("打开微信，点击右上角并粘贴13000000000，添加为好友。");
        builder.setTitle("客服微信");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    Intent intent = new Intent();
                    // This is an explicit component for WeChat's launcher screen, and
                    // FLAG_ACTIVITY_NEW_TASK starts it in its own task. An
                    // ActivityNotFoundException, as when WeChat is absent, is only logged.
                    ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(cmp);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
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

    // 登录界面
    private void openLogin() {
        Intent intent = new Intent(context, LoginActivity.class);
        startActivity(intent);
    }

    // 用户中心界面
    private void openUserCenter() {
        Intent intent = new Intent(context, UserCenterActivity.class);
        startActivity(intent);
    }

    // 关于我们界面
    private void openAbout() {
        Intent intent = new Intent(context, AboutActivity.class);
        startActivity(intent);
    }

    // 帮助中心界面
    private void openHelpCenter() {
        // As with the other network-bound openers, nothing happens offline.
        if (NetworkUtils.isNetworkAvailable(context)) {
            Intent intent = new Intent(context, HelpCenterActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", "帮助中心");
            bundle.putString("url", "http://wap.school-app.example/app/helpCenter.html");
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    // 商店中心界面
    private void openGoodsStore() {
        if (NetworkUtils.isNetworkAvailable(context)) {
            // 清除默认的年级学科选择
            PreferenceHelper.getInstance().putString("gradeID", "");
            PreferenceHelper.getInstance().putString("subjectID", "");
            PreferenceHelper.getInstance().putString("editionID", "");
            Intent intent = new Intent(context, GoodsStoreActivity.class);
            startActivity(intent);

        }
    }

    // 教育微店
    private void openWeiDian() {
        if (NetworkUtils.isNetworkAvailable(context)) {
            Intent intent = new Intent(context, WeiDianActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.debug(TAG, "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");
    }

    /**
     * Drops the list view and clears the entry list in place. The adapter holds that same list, so
     * its count becomes zero even though the adapter object is kept.
     */
    public void releaseResources() {
        listView = null;
        if (navItems != null) {
            navItems.clear();
        }
        navItems = null;
        if (menuItemInfos != null) {
            menuItemInfos.clear();
        }
        menuItemInfos = null;
        Logger.info(TAG, "已释放LeftNavigationFragment");
    }
    @Override
    public void onClick(View view) {
        // Tapping the header opens the user center when MyApplication.initialized is true and the
        // login screen otherwise; nameView is the only view wired to this listener.
        if (R.id.nameView == view.getId()) {
            if (MyApplication.initialized) {
                openUserCenter();
            } else {
                openLogin();
            }
        }
    }
}
