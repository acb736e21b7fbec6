/*
 * Stands in for the back end of the chapter tests and the maths practice books: the exam catalogue
 * of a book with the user's mastery of each section, the question list of a section, the upload of
 * answers, and the practice books of an edition. All of it comes from data/exam/books.json (books,
 * units, sections and their questions). Uploaded answers are kept while the server runs and the
 * catalogue counts a section's questions whose latest answer from that user was right.
 * The edition list and the formulas page the maths screens fetch from the learning site are plain
 * files under data/learning/, the question images under data/img/.
 */
package stub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExamApi {

    private final JSONArray books;
    /** The latest result (1 right, 0 wrong) per "username|questionID". */
    private final Map<String, Integer> answers = new ConcurrentHashMap<>();

    private ExamApi() throws Exception {
        File file = new File(BackendServer.DATA, "exam/books.json");
        books = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONArray("books");
    }

    static void register(BackendServer server) {
        ExamApi api;
        try {
            api = new ExamApi();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server.handle("/exam/GetCatalog", api::catalog);
        server.handle("/exam/GetList", api::questions);
        server.handle("/ExamScore/add", api::addScores);
        server.handle("/book/GetPracticeList", api::practiceBooks);
    }

    /** The sections of the book "bookId", in order, each with its question count and right answers. */
    private BackendServer.Reply catalog(BackendServer.Request request) throws Exception {
        JSONObject book = find(request.params.get("bookId"));
        if (book == null) {
            return reply("404", "没有该课本", "CatalogList", new JSONArray());
        }
        String username = request.params.getOrDefault("username", "");
        JSONArray list = new JSONArray();
        for (JSONObject section : sections(book)) {
            JSONArray questions = section.getJSONArray("questions");
            int right = 0;
            for (int i = 0; i < questions.length(); i++) {
                Integer result = answers.get(username + "|" + questions.getJSONObject(i).getString("id"));
                if (result != null && result == 1) {
                    right++;
                }
            }
            list.put(new JSONObject()
                    .put("bookId", book.getString("bid"))
                    .put("xuhao", section.getString("xuhao"))
                    .put("unit", section.getString("unit"))
                    .put("section", section.getString("section"))
                    .put("right_count", right)
                    .put("exam_count", questions.length())
                    .put("editionId", String.valueOf(book.getInt("bedition_id"))));
        }
        return reply("200", "", "CatalogList", list);
    }

    /** The questions of section "catalog" in a book of edition "editionId". */
    private BackendServer.Reply questions(BackendServer.Request request) throws Exception {
        String editionId = request.params.getOrDefault("editionId", "");
        String catalog = request.params.getOrDefault("catalog", "");
        for (int b = 0; b < books.length(); b++) {
            JSONObject book = books.getJSONObject(b);
            if (!editionId.equals(String.valueOf(book.getInt("bedition_id")))) {
                continue;
            }
            for (JSONObject section : sections(book)) {
                if (catalog.equals(section.getString("xuhao"))) {
                    JSONArray list = new JSONArray();
                    JSONArray questions = section.getJSONArray("questions");
                    for (int i = 0; i < questions.length(); i++) {
                        JSONObject q = new JSONObject(questions.getJSONObject(i).toString());
                        list.put(q.put("catalog", catalog));
                    }
                    return reply("200", "", "ExamList", list);
                }
            }
        }
        return reply("404", "暂未开通", "ExamList", new JSONArray());
    }

    /** Keeps each answer of the form field "result" (a JSON array) as the user's latest. */
    private BackendServer.Reply addScores(BackendServer.Request request) throws Exception {
        String result = request.params.getOrDefault("result", "");
        if (result.isEmpty()) {
            return reply("400", "没有答题记录", null, null);
        }
        JSONArray list = new JSONArray(result);
        for (int i = 0; i < list.length(); i++) {
            JSONObject answer = list.getJSONObject(i);
            answers.put(answer.getString("username") + "|" + answer.getString("questionID"), answer.getInt("answer"));
        }
        return reply("200", "", null, null);
    }

    /** The books of edition "editionID", with absolute cover addresses on this server. */
    private BackendServer.Reply practiceBooks(BackendServer.Request request) throws Exception {
        String editionId = request.params.getOrDefault("editionID", "");
        String host = request.baseUrl();
        JSONArray list = new JSONArray();
        for (int b = 0; b < books.length(); b++) {
            JSONObject book = books.getJSONObject(b);
            if (editionId.equals(String.valueOf(book.getInt("bedition_id")))) {
                JSONObject item = new JSONObject(book.toString());
                item.remove("units");
                item.remove("cover");
                item.put("bcover_url", book.has("cover") ? host + "/exam/" + book.getString("cover") : "");
                list.put(item);
            }
        }
        return reply("200", "", "bookList", list);
    }

    private JSONObject find(String bookId) throws Exception {
        for (int b = 0; b < books.length(); b++) {
            if (books.getJSONObject(b).getString("bid").equals(bookId)) {
                return books.getJSONObject(b);
            }
        }
        return null;
    }

    /** The book's sections in order, each with its unit's name under "unit". */
    private static List<JSONObject> sections(JSONObject book) throws Exception {
        List<JSONObject> all = new ArrayList<>();
        JSONArray units = book.getJSONArray("units");
        for (int u = 0; u < units.length(); u++) {
            JSONArray sections = units.getJSONObject(u).getJSONArray("sections");
            for (int s = 0; s < sections.length(); s++) {
                all.add(sections.getJSONObject(s).put("unit", units.getJSONObject(u).getString("unit")));
            }
        }
        return all;
    }

    private static BackendServer.Reply reply(String code, String msg, String listName, JSONArray list) throws Exception {
        JSONObject json = new JSONObject().put("code", code).put("msg", msg);
        if (listName != null) {
            json.put(listName, list);
        }
        return BackendServer.Reply.json(json.toString());
    }
}
