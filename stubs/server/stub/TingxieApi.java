/*
 * Stands in for the dictation helper's part of the back end, from data/tingxie/: the edition list
 * and each edition's books (edition.xml, <eid>/catelog.xml) and the covers (yuwen/<id>.jpg) are
 * served as they lie; here are a book's contents (/ting/mulu, by edition and grade+volume
 * "gname") and a lesson's dictation page (/ting/detail) with its words, from mulu.json. The tests
 * point "wap_service_url" and "s_service_url" at the base and "img_service_url" at <base>/tingxie.
 */
package stub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

public class TingxieApi {

    static final File TINGXIE = new File(BackendServer.DATA, "tingxie");

    static void register(BackendServer server) {
        server.handle("/ting/mulu", request -> {
            JSONArray lessons = lessons(request);
            if (lessons == null) {
                return BackendServer.Reply.json("{\"code\":\"404\",\"msg\":\"没有这本书\"}");
            }
            JSONArray mulu = new JSONArray();
            for (int i = 0; i < lessons.length(); i++) {
                JSONObject lesson = lessons.getJSONObject(i);
                mulu.put(new JSONObject().put("title", lesson.getString("title")).put("yema", lesson.getString("yema")));
            }
            return BackendServer.Reply.json(new JSONObject().put("code", "200").put("mulu", mulu).toString());
        });
        server.handle("/ting/detail", request -> {
            JSONArray lessons = lessons(request);
            String title = request.params.getOrDefault("title", "");
            for (int i = 0; lessons != null && i < lessons.length(); i++) {
                JSONObject lesson = lessons.getJSONObject(i);
                if (lesson.getString("title").equals(title)) {
                    StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                            .append(title).append("</title></head><body><h3>").append(title).append("</h3><ul>");
                    JSONArray words = lesson.getJSONArray("words");
                    for (int w = 0; w < words.length(); w++) {
                        page.append("<li>").append(words.getString(w)).append("</li>");
                    }
                    return new BackendServer.Reply(200, "text/html; charset=utf-8",
                            page.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            return new BackendServer.Reply(404, "text/html; charset=utf-8", "没有这一课".getBytes(StandardCharsets.UTF_8));
        });
    }

    /** The lessons of the book the "eid" and "gname" parameters name, or null. */
    private static JSONArray lessons(BackendServer.Request request) throws Exception {
        byte[] data = Files.readAllBytes(new File(TINGXIE, "mulu.json").toPath());
        JSONObject edition = new JSONObject(new String(data, StandardCharsets.UTF_8))
                .optJSONObject(request.params.getOrDefault("eid", ""));
        return edition == null ? null : edition.optJSONArray(request.params.getOrDefault("gname", ""));
    }
}
