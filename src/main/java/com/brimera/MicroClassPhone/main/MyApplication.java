package com.brimera.MicroClassPhone.main;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Process;

import com.base.PreferenceHelper;
import com.brimera.MicroClassPhone.data.AppDatabase;
import com.net.http.RequestConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: opens the preferences, the database, the image loader and the WeChat api
 * before any screen starts, and gives every request the app's own values.
 */
public class MyApplication extends Application {

    /** The WeChat app id, the same literal WXEntryActivity uses. */
    private static final String WX_APP_ID = "WECHAT_APP_ID";

    /** True while a user is signed in. */
    public static boolean initialized;
    /** The distribution channel; HttpRequest sends it as the User-Agent, so it is never null. */
    public static String channel = "default";

    private static MyApplication instance;
    private static IWXAPI wxApi;
    private final ActivityStack activityManager = new ActivityStack();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        PreferenceHelper.init(this);
        AppDatabase.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, false);
        wxApi.registerApp(WX_APP_ID);
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public ActivityStack getActivityManager() {
        return activityManager;
    }

    public static IWXAPI getWxApi() {
        return wxApi;
    }

    /**
     * The app's version and package for one request; random is sent back as given. No app key is
     * provisioned, so appKey is empty.
     */
    public static RequestConfig getAppInfo(String random) {
        PackageInfo info = AppUtil.getPackageInfo2(instance);
        RequestConfig config = new RequestConfig();
        config.appVersion = info.versionName;
        config.appVersionCode = String.valueOf(info.versionCode);
        config.packageName = instance.getPackageName();
        config.appKey = "";
        config.random = random;
        return config;
    }

    /**
     * Finishes every activity the activity manager keeps, then ends the app's process.
     */
    public static void exitApp() {
        for (Activity activity : instance.activityManager.activities) {
            activity.finish();
        }
        instance.activityManager.activities.clear();
        Process.killProcess(Process.myPid());
    }

    /**
     * The activities exitApp finishes.
     */
    public static class ActivityStack {
        private final List<Activity> activities = new ArrayList<Activity>();

        public void addActivity(Activity activity) {
            activities.add(activity);
        }
    }
}
