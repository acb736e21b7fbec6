/*
 * Stands in for the back end of the course store: the goods list (filtered by subject, grade and
 * type, only goods on sale, 12 to a page), a goods' detail with its description page and its
 * book's trial download, and the claim of a course (AddOrder). The goods come from
 * data/goods/goods.json, their covers from data/goods/cover/; the trial zips are those the book
 * stand-ins serve. Who has bought what starts from data/goods/orders.txt ("uid|gid"); a claim adds
 * to it while the server runs, and only a free course can be claimed: a priced one must be paid,
 * which no stand-in does.
 */
package stub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsApi {

    static final int PAGE_SIZE = 12;

    private final JSONArray goods;
    /** "uid|gid" of each course bought. */
    private final Set<String> bought = ConcurrentHashMap.newKeySet();

    private GoodsApi() throws Exception {
        File folder = new File(BackendServer.DATA, "goods");
        goods = new JSONObject(new String(Files.readAllBytes(new File(folder, "goods.json").toPath()),
                StandardCharsets.UTF_8)).getJSONArray("goods");
        List<String> lines = Files.readAllLines(new File(folder, "orders.txt").toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                bought.add(line.trim());
            }
        }
    }

    static void register(BackendServer server) {
        GoodsApi api;
        try {
            api = new GoodsApi();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server.handle("/goods/GetGoodsList", api::list);
        server.handle("/goods/GetGoodsDetail", api::detail);
        server.handle("/goods/GoodsDesc", api::description);
        server.handle("/goods/AddOrder", api::addOrder);
    }

    /** Page "page" (from 1) of the goods on sale that match each filter given (empty: any). */
    private BackendServer.Reply list(BackendServer.Request request) throws Exception {
        int page;
        try {
            page = Integer.parseInt(request.params.getOrDefault("page", "1"));
        } catch (NumberFormatException e) {
            return BackendServer.Reply.json(new JSONObject().put("code", "400").put("msg", "页码有误").toString());
        }
        String host = request.baseUrl();
        JSONArray list = new JSONArray();
        int matched = 0;
        for (int i = 0; i < goods.length(); i++) {
            JSONObject item = goods.getJSONObject(i);
            if (!item.getString("sell").equals(request.params.getOrDefault("sellflag", "1"))
                    || !matches(request, "subjectID", item.getString("subject"))
                    || !matches(request, "gradeID", item.getString("grade"))
                    || !matches(request, "typeid", String.valueOf(item.getInt("type")))) {
                continue;
            }
            if (matched++ / PAGE_SIZE == page - 1) {
                list.put(new JSONObject()
                        .put("gid", item.getString("gid"))
                        .put("gname", item.getString("gname"))
                        .put("gcover_url", host + "/goods/cover/" + item.getString("cover"))
                        .put("gsale_price", item.getString("price")));
            }
        }
        return BackendServer.Reply.json(new JSONObject().put("code", "200").put("msg", "").put("goodsList", list).toString());
    }

    private static boolean matches(BackendServer.Request request, String name, String value) {
        String wanted = request.params.getOrDefault(name, "");
        return wanted.isEmpty() || wanted.equals(value);
    }

    /** The goods "goodsID", whether "uid" has bought it, and its book with the trial's URL. */
    private BackendServer.Reply detail(BackendServer.Request request) throws Exception {
        JSONObject item = find(request.params.get("goodsID"));
        if (item == null) {
            return BackendServer.Reply.json(new JSONObject().put("code", "404").put("msg", "没有该课程").toString());
        }
        String host = request.baseUrl();
        String gid = item.getString("gid");
        JSONObject book = item.getJSONObject("book");
        JSONObject reply = new JSONObject()
                .put("code", "200")
                .put("isbuy", bought.contains(request.params.getOrDefault("uid", "") + "|" + gid) ? "1" : "0")
                .put("goodsDetail", new JSONObject()
                        .put("gid", gid)
                        .put("gname", item.getString("gname"))
                        .put("gdesc", host + "/goods/GoodsDesc?gid=" + gid)
                        .put("gcover_url", host + "/goods/cover/" + item.getString("cover"))
                        .put("gsale_price", item.getString("price")))
                .put("bookDetail", new JSONObject()
                        .put("bid", book.getString("bid"))
                        .put("bname", book.getString("bname"))
                        .put("bedition_id", book.getString("edition"))
                        .put("bsubject_id", item.getString("subject"))
                        .put("bgrade_id", item.getString("grade"))
                        .put("bdownload_url_try", book.has("try") ? host + book.getString("try") : "")
                        .put("type", String.valueOf(item.getInt("type"))));
        return BackendServer.Reply.json(reply.toString());
    }

    /** The description page of goods "gid". */
    private BackendServer.Reply description(BackendServer.Request request) throws Exception {
        JSONObject item = find(request.params.get("gid"));
        if (item == null) {
            return new BackendServer.Reply(404, "text/plain", new byte[0]);
        }
        String html = "<html><head><meta charset=\"utf-8\"><title>" + item.getString("gname") + "</title></head><body><h3>"
                + item.getString("gname") + "</h3><p>" + item.getString("desc") + "</p><p>定价" + item.getString("price")
                + "元</p></body></html>";
        return new BackendServer.Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** "userid" claims goods "goodid": granted for a free course only. */
    private BackendServer.Reply addOrder(BackendServer.Request request) throws Exception {
        JSONObject item = find(request.params.get("goodid"));
        String uid = request.params.getOrDefault("userid", "");
        JSONObject reply = new JSONObject();
        if (item == null || uid.isEmpty()) {
            reply.put("code", "404").put("msg", "没有该课程");
        } else if (Double.parseDouble(item.getString("price")) > 0) {
            reply.put("code", "0").put("msg", "该课程需要购买");
        } else {
            bought.add(uid + "|" + item.getString("gid"));
            reply.put("code", "200").put("msg", "");
        }
        return BackendServer.Reply.json(reply.toString());
    }

    private JSONObject find(String gid) throws Exception {
        for (int i = 0; i < goods.length(); i++) {
            if (goods.getJSONObject(i).getString("gid").equals(gid)) {
                return goods.getJSONObject(i);
            }
        }
        return null;
    }
}
