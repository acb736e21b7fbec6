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

    /**
     * A host that the code names for pages or pictures it fetches: the preference of that name
     * when set, else its setting.
     */
    public static String getUrl(String name, int setting) {
        String url = PreferenceHelper.getInstance().getString(name);
        return url.length() > 0 ? url : MyApplication.getInstance().getString(setting);
    }

    /** The API paths sit at the server's root, as the ZuoWen ones do. */
    public static String getBaseUrl() {
        return getServerUrl();
    }
}
