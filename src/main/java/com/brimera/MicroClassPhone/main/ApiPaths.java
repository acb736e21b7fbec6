package com.brimera.MicroClassPhone.main;

import com.base.PreferenceHelper;
import com.brimera.MicroClassPhone.R;

/**
 * The server address: the "server_url" preference when set, else the server_url setting.
 */
public class ApiPaths {

    public static String getServerUrl() {
        String url = PreferenceHelper.getInstance().getString("server_url");
        return url.length() > 0 ? url : MyApplication.getInstance().getString(R.string.server_url);
    }

    /** The API paths sit at the server's root, as the ZuoWen ones do. */
    public static String getBaseUrl() {
        return getServerUrl();
    }

    /** Another host a job fetches from: the preference named as the setting when set, else the setting. */
    public static String getHost(int settingId) {
        MyApplication app = MyApplication.getInstance();
        String url = PreferenceHelper.getInstance().getString(app.getResources().getResourceEntryName(settingId));
        return url.length() > 0 ? url : app.getString(settingId);
    }
}
