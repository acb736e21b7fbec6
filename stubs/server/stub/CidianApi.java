/*
 * Stands in for the dictionary's part of the back end: the character, word and idiom look-ups of
 * the dictionary host, and the signed stroke-order picture request of the app's server, all from
 * data/cidian/cidian.json. The dictionary host's files (data/cidian/word/<字>/<pinyin>.mp3, the
 * stroke-order GIFs under bishun/, the idiom videos with their .srt under video/chengyu/) are
 * served as they lie; the tests point the "dictionary_url" setting at <base>/cidian.
 */
package stub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public class CidianApi {

    static final File CIDIAN = new File(BackendServer.DATA, "cidian");

    static void register(BackendServer server) {
        server.handle("/cidian/api/zi", request -> lookUp("zi", request));
        server.handle("/cidian/api/ci", request -> lookUp("ci", request));
        server.handle("/cidian/api/chengyu", request -> lookUp("chengyu", request));
        server.handle("/cidian/GetImage", request -> {
            JSONObject entry = entries("zi").optJSONObject(request.params.getOrDefault("word", ""));
            if (entry == null || !entry.has("bishun")) {
                return BackendServer.Reply.json("{\"code\":\"404\",\"msg\":\"没有笔顺图\"}");
            }
            String image = request.baseUrl() + "/cidian/bishun/" + entry.getString("bishun");
            return BackendServer.Reply.json(new JSONObject().put("code", "200").put("image", image).toString());
        });
    }

    /** The entry of the "word" parameter in one part of the dictionary, or code 404. */
    private static BackendServer.Reply lookUp(String part, BackendServer.Request request) throws Exception {
        JSONObject entry = entries(part).optJSONObject(request.params.getOrDefault("word", ""));
        if (entry == null) {
            return BackendServer.Reply.json("{\"code\":\"404\",\"msg\":\"没有找到\"}");
        }
        return BackendServer.Reply.json(new JSONObject().put("code", "200").put("result", entry).toString());
    }

    private static JSONObject entries(String part) throws Exception {
        byte[] data = Files.readAllBytes(new File(CIDIAN, "cidian.json").toPath());
        return new JSONObject(new String(data, StandardCharsets.UTF_8)).getJSONObject(part);
    }
}
