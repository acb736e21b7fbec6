/*
 * Stands in for the compositions' part of the back end, from data/zuowen/: the list filtered by
 * grade, type, level tier and a keyword in the title, 50 to a page; one composition's text with
 * its teacher's comment; the tips (typeid 1) and materials (typeid 2) menus.
 */
package stub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZuowenApi {

    static final File ZUOWEN = new File(BackendServer.DATA, "zuowen");
    static final int PAGE_SIZE = 50;

    static void register(BackendServer server) {
        server.handle("/ZuoWen/GetBaseList", request -> {
            JSONArray all = read("compositions.json").getJSONArray("compositions");
            JSONArray page = new JSONArray();
            int first = (Integer.parseInt(request.params.getOrDefault("page", "1")) - 1) * PAGE_SIZE;
            int found = 0;
            for (int i = 0; i < all.length(); i++) {
                JSONObject item = all.getJSONObject(i);
                if (matches(item, "gradeid", request) && matches(item, "typeid", request)
                        && matches(item, "wordid", request) && matches(item, "level", request)
                        && item.getString("name").contains(request.params.getOrDefault("name", ""))
                        && found++ >= first && page.length() < PAGE_SIZE) {
                    JSONObject row = new JSONObject();
                    for (String key : new String[] {"gradeid", "time", "name", "typeid", "writer", "wordid", "zuowenid"}) {
                        row.put(key, item.getString(key));
                    }
                    page.put(row);
                }
            }
            return BackendServer.Reply.json(new JSONObject().put("code", "200").put("baseList", page).toString());
        });
        server.handle("/ZuoWen/GetContent", request -> {
            JSONArray all = read("compositions.json").getJSONArray("compositions");
            for (int i = 0; i < all.length(); i++) {
                JSONObject item = all.getJSONObject(i);
                if (item.getString("zuowenid").equals(request.params.get("id"))) {
                    JSONObject content = new JSONObject().put("id", item.getString("zuowenid"));
                    for (String key : new String[] {"content", "comment", "school", "teacher"}) {
                        content.put(key, item.getString(key));
                    }
                    return BackendServer.Reply.json(new JSONObject().put("code", "200")
                            .put("content", new JSONArray().put(content)).toString());
                }
            }
            return BackendServer.Reply.json("{\"code\":\"404\",\"msg\":\"没有这篇作文\"}");
        });
        server.handle("/ZuoWen/GetInfo", request -> {
            JSONArray list = read("menu.json").optJSONArray(request.params.getOrDefault("typeid", ""));
            if (list == null) {
                return BackendServer.Reply.json("{\"code\":\"404\",\"msg\":\"没有这个栏目\"}");
            }
            return BackendServer.Reply.json(new JSONObject().put("code", "200").put("list", list).toString());
        });
    }

    /** An empty or absent filter matches every item. */
    private static boolean matches(JSONObject item, String key, BackendServer.Request request) throws Exception {
        String wanted = request.params.getOrDefault(key, "");
        return wanted.isEmpty() || wanted.equals(item.getString(key));
    }

    private static JSONObject read(String name) throws Exception {
        byte[] data = Files.readAllBytes(new File(ZUOWEN, name).toPath());
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }
}
