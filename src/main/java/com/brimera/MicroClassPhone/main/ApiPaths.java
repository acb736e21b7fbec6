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

    /**
     * Another host a job fetches from, named by its setting, e.g. "dictionary_url": the
     * preference of that name when set, else the string setting of that name.
     */
    public static String getHost(String name) {
        String url = PreferenceHelper.getInstance().getString(name);
        if (url.length() > 0) {
            return url;
        }
        MyApplication app = MyApplication.getInstance();
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }
}
