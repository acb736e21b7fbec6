/*
 * Stands in for the bookshelf's part of the back end: the grade/subject/edition lists, the user's
 * book list (which always meets the licence verdict), a book's download address and the
 * recommendation banner, all from data/shelf/ and the book folders under data/book/; and the
 * account deletion of the other-version shelf screen, for the users the account endpoints know.
 */
package stub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShelfApi {

    static final File SHELF = new File(BackendServer.DATA, "shelf");
    /** Where the areas serve their book zips: textbooks, Chinese and English readers. */
    static final String[] BOOK_FOLDERS = {"/book/", "/yuwen/", "/book/english/"};

    static void register(BackendServer server) {
        server.handle("/grade/GetClass", request -> {
            JSONObject lists = new JSONObject(read("categories.json"));
            return BackendServer.Reply.json(lists.put("code", "200").toString());
        });
        // the licence check: the stand-in never vouches for a copy
        server.handle("/book/GetBookListByUser", request ->
                BackendServer.Reply.json("{\"code\":\"1\",\"msg\":\"pirated copy\"}"));
        server.handle("/book/GetBookDownLoadUrl", request -> {
            String bookId = request.params.getOrDefault("bookID", "");
            JSONObject reply = new JSONObject().put("code", "200").put("downloadStatus", 0);
            // a book's zip is served from its area's folder; a trial zip, where there is one, beside it
            for (String folder : BOOK_FOLDERS) {
                String path = folder + bookId;
                if (!bookId.isEmpty() && server.serves(path + ".zip")) {
                    String trial = server.serves(path + "_try.zip") ? path + "_try.zip" : path + ".zip";
                    reply.put("downloadStatus", 1).put("downloadURL", request.baseUrl() + path + ".zip")
                            .put("downloadURL_try", request.baseUrl() + trial);
                    break;
                }
            }
            return BackendServer.Reply.json(reply.toString());
        });
        server.handle("/recommend/getlist", request -> {
            JSONArray products = new JSONArray(read("recommend.json"));
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                product.put("picture", request.baseUrl() + product.getString("picture"));
            }
            return BackendServer.Reply.json(new JSONObject().put("code", "200").put("productList", products).toString());
        });
        // a user can be deleted once; the account endpoints (AccountApi) tell who exists
        Set<String> deleted = ConcurrentHashMap.newKeySet();
        server.handle("/user/DeleteUser", request -> {
            String mobile = request.params.getOrDefault("username", "");
            AccountApi accounts = AccountApi.of(server);
            if (accounts == null || accounts.nickname(mobile) == null || !deleted.add(mobile)) {
                return BackendServer.Reply.json("{\"code\":\"2\",\"msg\":\"该账号不存在\"}");
            }
            return BackendServer.Reply.json("{\"code\":\"200\",\"msg\":\"注销成功\"}");
        });
        // the lists of WXListActivity name their pages by path; the reply gives them whole
        for (int n = 1; n <= 3; n++) {
            String name = "wx/list" + n + ".xml";
            server.handle("/" + name, request -> new BackendServer.Reply(200, "text/xml; charset=utf-8",
                    read(new File(BackendServer.DATA, name)).replace("url=\"/", "url=\"" + request.baseUrl() + "/")
                            .getBytes(StandardCharsets.UTF_8)));
        }
    }

    private static String read(String name) throws Exception {
        return read(new File(SHELF, name));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
