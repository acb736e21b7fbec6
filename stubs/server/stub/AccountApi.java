/*
 * Stands in for the back end's account endpoints: verification codes, registering, password
 * reset, login (whose licence verdict always refuses), profile update, avatar upload and the
 * purchase history. Users and orders start from data/account; users registered while it runs are
 * kept in memory. Uploaded avatars are served back at /face/<username>.png, the path the image
 * host settings name.
 */
package stub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountApi {

    private static final Map<BackendServer, AccountApi> apis = new WeakHashMap<>();

    /** One user: mobile number (the user name), password, nickname and avatar URL. */
    static final class User {
        final String uid;
        final String mobile;
        String password;
        String nickname = "";
        String icon = "";

        User(String uid, String mobile, String password) {
            this.uid = uid;
            this.mobile = mobile;
            this.password = password;
        }
    }

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final List<String[]> orders = new ArrayList<>();
    private final Random random = new Random();
    private final File avatars;
    private int nextUid = 20001;

    private AccountApi() throws IOException {
        for (String[] u : read("users.txt")) {
            User user = new User(u[0], u[1], u[2]);
            user.nickname = u[3];
            users.put(user.mobile, user);
        }
        orders.addAll(read("orders.txt"));
        avatars = Files.createTempDirectory("avatars").toFile();
        avatars.deleteOnExit();
    }

    static void register(BackendServer server) {
        AccountApi api;
        try {
            api = new AccountApi();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        synchronized (apis) {
            apis.put(server, api);
        }
        server.serve(api.avatars);
        server.handle("/user/SendVerifyCode", api::sendCode);
        server.handle("/user/Register", api::registerUser);
        server.handle("/user/ResetPassword", api::resetPassword);
        server.handle("/user/Login", request -> reply("1", "这是盗版软件"));
        server.handle("/user/UpdateInfo", api::updateInfo);
        server.handle("/file/ReceiveImage", api::receiveImage);
        server.handle("/order/GetOrderListByUser", api::orders);
    }

    /** The account endpoints of that server, for a test to read what they keep. */
    public static AccountApi of(BackendServer server) {
        synchronized (apis) {
            return apis.get(server);
        }
    }

    /** The verification code last sent to the mobile number and not used yet, or null. */
    public String sentCode(String mobile) {
        return codes.get(mobile);
    }

    /** The nickname the user of that mobile number has now, or null for no such user. */
    public String nickname(String mobile) {
        User user = users.get(mobile);
        return user == null ? null : user.nickname;
    }

    /** The avatar uploaded for that user name, or null. */
    public File avatar(String username) {
        File file = new File(avatars, "face/" + username + ".png");
        return file.isFile() ? file : null;
    }

    private BackendServer.Reply sendCode(BackendServer.Request request) {
        String mobile = request.params.getOrDefault("mobile", "");
        boolean reset = "1".equals(request.params.get("type"));
        if (!mobile.matches("1\\d{10}")) {
            return reply("2", "请输入正确的手机号码");
        }
        if (!reset && users.containsKey(mobile)) {
            return reply("4", "该手机号码已注册");
        }
        if (reset && !users.containsKey(mobile)) {
            return reply("5", "该手机号码未注册");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mobile, code);
        return reply("200", "发送成功");
    }

    /** The checks registering and resetting share; null when they pass. */
    private BackendServer.Reply check(BackendServer.Request request) {
        String mobile = request.params.getOrDefault("mobile", "");
        String code = request.params.getOrDefault("code", "");
        if (mobile.isEmpty()) {
            return reply("2", "请输入手机号码");
        }
        if (code.isEmpty() || !code.equals(codes.get(mobile))) {
            return reply("3", "验证码错误");
        }
        if (!request.params.getOrDefault("password", "").matches("[0-9A-Za-z]{6,15}")) {
            return reply("6", "密码应由6～15位数字或字母组成");
        }
        return null;
    }

    private synchronized BackendServer.Reply registerUser(BackendServer.Request request) throws Exception {
        BackendServer.Reply refused = check(request);
        if (refused != null) {
            return refused;
        }
        String mobile = request.params.get("mobile");
        if (users.containsKey(mobile)) {
            return reply("4", "该手机号码已注册");
        }
        codes.remove(mobile);
        User user = new User(String.valueOf(nextUid++), mobile, request.params.get("password"));
        users.put(mobile, user);
        JSONObject json = new JSONObject().put("code", "200").put("msg", "注册成功")
                .put("uid", user.uid).put("sid", UUID.randomUUID().toString());
        return BackendServer.Reply.json(json.toString());
    }

    private BackendServer.Reply resetPassword(BackendServer.Request request) {
        BackendServer.Reply refused = check(request);
        if (refused != null) {
            return refused;
        }
        String mobile = request.params.get("mobile");
        User user = users.get(mobile);
        if (user == null) {
            return reply("5", "该手机号码未注册");
        }
        codes.remove(mobile);
        user.password = request.params.get("password");
        return reply("200", "重置密码成功");
    }

    private BackendServer.Reply updateInfo(BackendServer.Request request) {
        User user = users.get(request.params.getOrDefault("username", ""));
        if (user == null) {
            return reply("5", "用户不存在");
        }
        String nickname = request.params.getOrDefault("nickname", "");
        if (nickname.isEmpty()) {
            return reply("2", "请输入昵称");
        }
        user.nickname = nickname;
        user.icon = request.params.getOrDefault("icon", "");
        return reply("200", "修改成功");
    }

    /** Multipart fields "username" and "file"; answers the plain text "200" once stored. */
    private BackendServer.Reply receiveImage(BackendServer.Request request) throws IOException {
        String type = request.headers.getFirst("Content-Type");
        String username = null;
        byte[] image = null;
        if (type != null && type.contains("boundary=")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            // ISO-8859-1 keeps one char per byte, so the file's bytes come back unchanged
            String body = new String(request.body, StandardCharsets.ISO_8859_1);
            for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
                int end = part.indexOf("\r\n\r\n");
                if (end < 0) {
                    continue;
                }
                String head = part.substring(0, end);
                String value = part.substring(end + 4, Math.max(end + 4, part.length() - 2));
                if (head.contains("name=\"username\"")) {
                    username = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                } else if (head.contains("name=\"file\"")) {
                    image = value.getBytes(StandardCharsets.ISO_8859_1);
                }
            }
        }
        boolean png = image != null && image.length > 8 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G';
        if (username == null || username.isEmpty() || !png) {
            return new BackendServer.Reply(200, "text/plain", "0".getBytes(StandardCharsets.UTF_8));
        }
        File file = new File(avatars, "face/" + username + ".png");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), image);
        return new BackendServer.Reply(200, "text/plain", "200".getBytes(StandardCharsets.UTF_8));
    }

    private BackendServer.Reply orders(BackendServer.Request request) throws Exception {
        String uid = request.params.getOrDefault("uid", "");
        JSONArray list = new JSONArray();
        for (String[] order : orders) {
            if (order[0].equals(uid)) {
                list.put(new JSONObject().put("name", order[1]).put("price", order[2])
                        .put("buyTime", order[3]).put("expiryDate", order[4]));
            }
        }
        return BackendServer.Reply.json(new JSONObject().put("code", "200").put("orderList", list).toString());
    }

    private static BackendServer.Reply reply(String code, String msg) {
        try {
            return BackendServer.Reply.json(new JSONObject().put("code", code).put("msg", msg).toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The data lines of data/account/<name>, split at "|"; lines starting with # are comments. */
    private static List<String[]> read(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(BackendServer.DATA, "account/" + name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\\|"));
            }
        }
        return rows;
    }
}
