/*
 * Stands in for the back end of the video courses: a course's chapter and video list and the
 * address of one video, all from data/vod/courses.json (courses with their sale flag, chapters and
 * sections, each section naming its file under data/vod/media/, which the server serves with
 * Range). A course sold as a trial ("free_flag" "y") hands out the address of its sections marked
 * "try" only; every other section of it answers with no video, as an unbought course does.
 */
package stub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

public class VodApi {

    private final JSONArray courses;

    private VodApi() throws Exception {
        File file = new File(BackendServer.DATA, "vod/courses.json");
        courses = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONArray("courses");
    }

    static void register(BackendServer server) {
        VodApi api;
        try {
            api = new VodApi();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server.handle("/video/GetVideoByBookid", api::videoList);
        server.handle("/file/getvideo", api::videoUrl);
    }

    /** Every section of the course "bookid", chapter by chapter, with its chapter's id and name. */
    private BackendServer.Reply videoList(BackendServer.Request request) throws Exception {
        JSONObject course = find(request.params.get("bookid"));
        if (course == null) {
            return BackendServer.Reply.json(new JSONObject().put("code", "404").put("msg", "没有该课程").toString());
        }
        JSONArray list = new JSONArray();
        JSONArray chapters = course.getJSONArray("chapters");
        for (int c = 0; c < chapters.length(); c++) {
            JSONObject chapter = chapters.getJSONObject(c);
            JSONArray sections = chapter.getJSONArray("sections");
            for (int s = 0; s < sections.length(); s++) {
                JSONObject section = sections.getJSONObject(s);
                list.put(new JSONObject()
                        .put("chapter_id", chapter.getString("id"))
                        .put("chapter_name", chapter.getString("name"))
                        .put("section_id", section.getString("id"))
                        .put("section_name", section.getString("name")));
            }
        }
        return BackendServer.Reply.json(new JSONObject().put("code", "200").put("productList", list).toString());
    }

    /** The address of section "sectionid" of chapter "chapterid", unless the course withholds it. */
    private BackendServer.Reply videoUrl(BackendServer.Request request) throws Exception {
        JSONObject course = find(request.params.get("bookid"));
        JSONArray video = new JSONArray();
        JSONObject section = course == null ? null
                : section(course, request.params.get("chapterid"), request.params.get("sectionid"));
        if (section != null && ("n".equals(course.getString("free_flag")) || "y".equals(section.optString("try")))) {
            video.put(new JSONObject().put("video_url", request.baseUrl() + "/vod/media/" + section.getString("file")));
        }
        return BackendServer.Reply.json(new JSONObject().put("code", "200").put("video", video).toString());
    }

    private JSONObject find(String bookId) throws Exception {
        for (int i = 0; i < courses.length(); i++) {
            if (courses.getJSONObject(i).getString("bookid").equals(bookId)) {
                return courses.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject section(JSONObject course, String chapterId, String sectionId) throws Exception {
        JSONArray chapters = course.getJSONArray("chapters");
        for (int c = 0; c < chapters.length(); c++) {
            if (!chapters.getJSONObject(c).getString("id").equals(chapterId)) {
                continue;
            }
            JSONArray sections = chapters.getJSONObject(c).getJSONArray("sections");
            for (int s = 0; s < sections.length(); s++) {
                if (sections.getJSONObject(s).getString("id").equals(sectionId)) {
                    return sections.getJSONObject(s);
                }
            }
        }
        return null;
    }
}
