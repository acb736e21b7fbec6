/*
 * Stands in for the back end of textbook dubbing: the dub books of an edition, a book's chapters
 * and sections, a section's source URL and its zip, the upload of a finished dub (the MP3, then its
 * score), the rank list of a section and a user's published dubs. Books, chapters and sections come
 * from data/dub/books.json; each section with a folder under data/dub/sections/<book>/<chapter>/
 * <section>/ (video.mp4, subtitle.srt, bg.mp3) is zipped when the server starts, the others have no
 * source yet. Published dubs start from data/dub/records.json (MP3s in data/dub/records/); uploads
 * are kept while the server runs, one per user and section, and the rank list sorts them by score.
 * The edition list, covers and avatars are plain files under data/dub/.
 */
package stub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class DubApi {

    private final JSONArray books;
    /** Published dubs, seeded from records.json; each has "record", a path on this server. */
    private final List<JSONObject> records = new ArrayList<>();
    /** Where the zips and the uploaded MP3s go, served under /dub/. */
    private final File files;

    private DubApi(BackendServer server) throws Exception {
        File dub = new File(BackendServer.DATA, "dub");
        books = read(new File(dub, "books.json")).getJSONArray("books");
        JSONArray seeds = read(new File(dub, "records.json")).getJSONArray("records");
        for (int i = 0; i < seeds.length(); i++) {
            JSONObject seed = seeds.getJSONObject(i);
            records.add(seed.put("record", "/dub/records/" + seed.getString("record")));
        }
        files = Files.createTempDirectory("dub").toFile();
        files.deleteOnExit();
        File sections = new File(dub, "sections");
        for (File book : list(sections)) {
            for (File chapter : list(book)) {
                for (File section : list(chapter)) {
                    zip(section, zipFile(book.getName(), chapter.getName(), section.getName()));
                }
            }
        }
        server.serve(files);
    }

    static void register(BackendServer server) {
        DubApi api;
        try {
            api = new DubApi(server);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server.handle("/book/GetDubList", api::bookList);
        server.handle("/dub/getcatelogbybookid", api::catalog);
        server.handle("/dub/getsourceurl", api::sourceUrl);
        server.handle("/dub/upload", api::upload);
        server.handle("/dub/adduser", api::addUser);
        server.handle("/dub/toplist", api::topList);
        server.handle("/dub/GetUserList", api::userList);
    }

    /** The dub books of edition "editionID". */
    private BackendServer.Reply bookList(BackendServer.Request request) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < books.length(); i++) {
            JSONObject book = books.getJSONObject(i);
            if (String.valueOf(book.getInt("bedition_id")).equals(request.params.get("editionID"))) {
                list.put(new JSONObject()
                        .put("bid", book.getString("bid"))
                        .put("bname", book.getString("bname"))
                        .put("bcover_url", request.baseUrl() + "/dub/cover/" + book.getString("cover"))
                        .put("bedition_id", book.getInt("bedition_id"))
                        .put("bsubject_id", book.getInt("bsubject_id"))
                        .put("bgrade_id", book.getInt("bgrade_id"))
                        .put("free_flag", book.getString("free_flag"))
                        .put("type", book.getInt("type")));
            }
        }
        return BackendServer.Reply.json(new JSONObject().put("code", "200").put("bookList", list).toString());
    }

    /** Every section of book "bookid", chapter by chapter, with its source URL. */
    private BackendServer.Reply catalog(BackendServer.Request request) throws Exception {
        String bookId = request.params.getOrDefault("bookid", "");
        JSONObject book = find(bookId);
        if (book == null) {
            return reply("404", new JSONArray());
        }
        JSONArray list = new JSONArray();
        JSONArray chapters = book.getJSONArray("chapters");
        for (int c = 0; c < chapters.length(); c++) {
            JSONObject chapter = chapters.getJSONObject(c);
            JSONArray sections = chapter.getJSONArray("sections");
            for (int s = 0; s < sections.length(); s++) {
                JSONObject section = sections.getJSONObject(s);
                list.put(new JSONObject()
                        .put("book_id", bookId)
                        .put("chapter_id", chapter.getString("chapter_id"))
                        .put("chapter_name", chapter.getString("chapter_name"))
                        .put("section_id", section.getString("section_id"))
                        .put("section_name", section.getString("section_name"))
                        .put("source_url", sourceUrl(request, bookId, chapter.getString("chapter_id"),
                                section.getString("section_id"))));
            }
        }
        return reply("200", list);
    }

    /** The source URL of one section: its zip, or "" while it has none. */
    private BackendServer.Reply sourceUrl(BackendServer.Request request) throws Exception {
        String url = sourceUrl(request, request.params.getOrDefault("bookid", ""),
                request.params.getOrDefault("chapterid", ""), request.params.getOrDefault("sectionid", ""));
        return reply("200", new JSONArray().put(new JSONObject().put("source_url", url)));
    }

    /** Keeps the MP3 of a multipart upload (part "file") and answers its URL. */
    private BackendServer.Reply upload(BackendServer.Request request) throws Exception {
        String body = new String(request.body, StandardCharsets.ISO_8859_1);
        int name = body.indexOf("filename=\"");
        int start = body.indexOf("\r\n\r\n", name);
        String boundary = request.headers.getFirst("Content-Type").replaceAll(".*boundary=", "");
        int end = body.lastIndexOf("\r\n--" + boundary);
        if (name < 0 || start < 0 || end < start) {
            return BackendServer.Reply.json("{\"code\":\"400\"}");
        }
        String fileName = new File(body.substring(name + 10, body.indexOf('"', name + 10))).getName();
        File target = new File(files, "dub/records/" + fileName);
        target.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(request.body, start + 4, end - start - 4);
        }
        return BackendServer.Reply.json(new JSONObject().put("code", "200")
                .put("record_url", request.baseUrl() + "/dub/records/" + fileName).toString());
    }

    /** Publishes an uploaded dub with its score; it replaces the user's earlier one of the section. */
    private BackendServer.Reply addUser(BackendServer.Request request) throws Exception {
        String url = request.params.getOrDefault("record_url", "");
        String userId = request.params.getOrDefault("userid", "");
        String sectionId = request.params.getOrDefault("sectionid", "");
        String bookId = request.params.getOrDefault("bookid", "");
        if (userId.isEmpty() || url.isEmpty() || find(bookId) == null) {
            return BackendServer.Reply.json("{\"code\":\"400\"}");
        }
        synchronized (records) {
            records.removeIf(r -> r.optString("userid").equals(userId) && r.optString("bookid").equals(bookId)
                    && r.optString("sectionid").equals(sectionId));
            records.add(new JSONObject()
                    .put("userid", userId)
                    .put("mobile", request.params.getOrDefault("mobile", ""))
                    .put("unick_name", "")
                    .put("bookid", bookId)
                    .put("chapterid", request.params.getOrDefault("chatperid", ""))
                    .put("sectionid", sectionId)
                    .put("score", Double.parseDouble(request.params.getOrDefault("score", "0")))
                    .put("summary", request.params.getOrDefault("summary", ""))
                    .put("record", url.replaceFirst("^https?://[^/]+", ""))
                    .put("createtime", request.params.getOrDefault("time", "")));
        }
        return BackendServer.Reply.json("{\"code\":\"200\"}");
    }

    /** The published dubs of one section, best score first. */
    private BackendServer.Reply topList(BackendServer.Request request) throws Exception {
        List<JSONObject> ranked = new ArrayList<>();
        synchronized (records) {
            for (JSONObject record : records) {
                if (record.getString("bookid").equals(request.params.get("bookid"))
                        && record.getString("chapterid").equals(request.params.get("chapterid"))
                        && record.getString("sectionid").equals(request.params.get("sectionid"))) {
                    ranked.add(record);
                }
            }
        }
        ranked.sort(Comparator.comparingDouble((JSONObject r) -> r.optDouble("score")).reversed());
        JSONArray list = new JSONArray();
        for (JSONObject record : ranked) {
            list.put(new JSONObject()
                    .put("id", record.getString("userid") + "_" + record.getString("sectionid"))
                    .put("userid", record.getString("userid"))
                    .put("mobile", record.getString("mobile"))
                    .put("unick_name", record.getString("unick_name"))
                    .put("score", record.getDouble("score"))
                    .put("record_url", request.baseUrl() + record.getString("record"))
                    .put("createtime", record.getString("createtime")));
        }
        return reply("200", list);
    }

    /** The dubs that the user with mobile "mobile" published from book "bookid". */
    private BackendServer.Reply userList(BackendServer.Request request) throws Exception {
        String bookId = request.params.getOrDefault("bookid", "");
        JSONObject book = find(bookId);
        JSONArray list = new JSONArray();
        synchronized (records) {
            for (JSONObject record : records) {
                if (book != null && record.getString("bookid").equals(bookId)
                        && record.getString("mobile").equals(request.params.get("mobile"))) {
                    JSONObject chapter = child(book.getJSONArray("chapters"), "chapter_id", record.getString("chapterid"));
                    JSONObject section = chapter == null ? null
                            : child(chapter.getJSONArray("sections"), "section_id", record.getString("sectionid"));
                    list.put(new JSONObject()
                            .put("book_id", bookId)
                            .put("chapter_id", record.getString("chapterid"))
                            .put("chapter_name", chapter == null ? "" : chapter.getString("chapter_name"))
                            .put("section_id", record.getString("sectionid"))
                            .put("section_name", section == null ? "" : section.getString("section_name"))
                            .put("score", record.getDouble("score"))
                            .put("summary", record.getString("summary"))
                            .put("createtime", record.getString("createtime"))
                            .put("record_url", request.baseUrl() + record.getString("record")));
                }
            }
        }
        return reply("200", list);
    }

    private String sourceUrl(BackendServer.Request request, String bookId, String chapterId, String sectionId) {
        File zip = zipFile(bookId, chapterId, sectionId);
        return zip.isFile() ? request.baseUrl() + "/dub/zip/" + zip.getName() : "";
    }

    private File zipFile(String bookId, String chapterId, String sectionId) {
        return new File(files, "dub/zip/" + bookId + "_" + chapterId + "_" + sectionId + ".zip");
    }

    private JSONObject find(String bookId) throws Exception {
        return child(books, "bid", bookId);
    }

    private static JSONObject child(JSONArray array, String key, String value) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString(key).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private static BackendServer.Reply reply(String code, JSONArray list) throws Exception {
        return BackendServer.Reply.json(new JSONObject().put("code", code).put("list", list).toString());
    }

    private static JSONObject read(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static File[] list(File folder) {
        File[] children = folder.listFiles(File::isDirectory);
        return children == null ? new File[0] : children;
    }

    private static void zip(File folder, File zip) throws IOException {
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : folder.listFiles()) {
                out.putNextEntry(new ZipEntry(file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        }
    }
}
