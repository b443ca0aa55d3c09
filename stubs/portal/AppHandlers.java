package portal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The portal's endpoints behind the app's own screens (app area): the single-device login check, the home
 * and more app lists and their save, notices and news, tenders, bids opening now and the user's openings
 * of today, user info and the company name check, the message summary and read status, the push regId,
 * and the live bid-opening room whose status moves through its stages with time. All data lives here
 * ({@link #reset} seeds it); {@link #login} is what the portal's H5 login page does for a user on a device.
 */
public class AppHandlers {

    /**
     * The stages of a bid opening, and how long each lasts (seconds; the last one lasts). Tests may
     * shorten them until the next reset.
     */
    public static final String[] STAGES = {"开标准备", "公布投标人", "投标人解密", "唱标", "开启异议", "结束异议", "开启结束", "开标结束"};
    public static final long[] STAGE_SECONDS = new long[7];
    private static final long[] DEFAULT_STAGE_SECONDS = {120, 120, 600, 300, 300, 60, 60};
    /**
     * The stages whose remaining time the room counts down (notice true after the first report).
     */
    private static final List<String> COUNTDOWN = Arrays.asList("投标人解密", "开启异议");
    private static final String[] GROUPS = {"信息服务", "交易服务", "见证服务", "专家服务", "其他服务"};

    public static final Map<String, JSONObject> USERS = new HashMap<>();
    /**
     * Legal names by licence number, as the company registry has them now.
     */
    public static final Map<String, String> COMPANIES = new HashMap<>();
    public static final List<JSONObject> APPS = new ArrayList<>();
    /**
     * Each user's saved home apps (codes, in order).
     */
    public static final Map<String, List<String>> HOME_APPS = new HashMap<>();
    public static final List<JSONObject> NOTICES = new ArrayList<>();
    public static final List<JSONObject> NEWS = new ArrayList<>();
    public static final List<JSONObject> TENDERS = new ArrayList<>();
    /**
     * Bid sections: code, name, project, room, openTime (millis), the licence numbers of the bidders.
     */
    public static final Map<String, JSONObject> SECTIONS = new LinkedHashMap<>();
    public static final Map<String, List<JSONObject>> MESSAGES = new HashMap<>();
    public static final Map<String, String> REG_IDS = new HashMap<>();
    /**
     * The nicknames the live pages were given, by room path.
     */
    public static final Map<String, String> NICKNAMES = new HashMap<>();
    /**
     * The stage last reported to each watcher (telephone + section), and each bidder's file status.
     */
    private static final Map<String, String> REPORTED = new HashMap<>();
    public static final Map<String, JSONObject> FILE_STATUS = new HashMap<>();

    static {
        reset();
    }

    /**
     * The seed data: two users of one company and a natural person, the app catalogue, notices, news,
     * tenders, three sections of today (ended, opening now, later) and some messages.
     */
    public static synchronized void reset() {
        for (Map<?, ?> map : Arrays.asList(USERS, COMPANIES, HOME_APPS, SECTIONS, MESSAGES, REG_IDS, NICKNAMES, REPORTED, FILE_STATUS)) {
            map.clear();
        }
        for (List<?> list : Arrays.asList(APPS, NOTICES, NEWS, TENDERS)) {
            list.clear();
        }
        System.arraycopy(DEFAULT_STAGE_SECONDS, 0, STAGE_SECONDS, 0, STAGE_SECONDS.length);
        user("u1001", "张明", "13800001001", 2, 2, "示例建设工程有限公司", "91110000MA00000001");
        user("u1002", "李华", "13800001002", 1, 2, "示例建设工程有限公司", "91110000MA00000001");
        user("u1003", "王芳", "13800001003", 1, 1, "", "");
        COMPANIES.put("91110000MA00000001", "示例建设工程有限公司");
        String[][] apps = {
                {"H0001", "交易信息", "/trading", "0"}, {"H0002", "综合动态", "/comprehensive", "0"},
                {"H0003", "办事指南", "/guide", "0"}, {"H0005", "标讯订阅", "/subscribe", "0"},
                {"H0101", "我的项目", "/project", "1"}, {"H0102", "保证金", "/bond", "1"},
                {"H0103", "我的开标", "/bidding", "1"}, {"H0104", "竞价大厅", "/competition", "1"},
                {"H0105", "今日开标", "/bid", "1"}, {"H0201", "现场见证", "/projectWitness?type=projectWitness", "2"},
                {"H0301", "专家请假", "/leave?type=leave", "3"}, {"H0401", "电子留痕", "/record?type=record", "4"}};
        for (int i = 0; i < apps.length; i++) {
            JSONObject app = new JSONObject(true);
            app.put("id", "a" + (i + 1));
            app.put("appCode", apps[i][0]);
            app.put("appName", apps[i][1]);
            app.put("uiRouteUrl", apps[i][2]);
            app.put("groupName", GROUPS[Integer.parseInt(apps[i][3])]);
            app.put("sort", i + 1);
            app.put("loginSeeApp", !"0".equals(apps[i][3]) || "H0005".equals(apps[i][0]));
            app.put("imgUrl", "http://" + System.getProperty("app.host", "127.0.0.1:3784") + "/appicon/" + apps[i][3] + ".png");
            APPS.add(app);
        }
        long now = System.currentTimeMillis();
        String[] notices = {"关于系统升级维护的通知", "关于启用移动证书登录的公告", "电子保函业务上线公告", "关于规范投标文件格式的通知", "开标大厅使用指南", "关于调整服务时间的公告"};
        for (int i = 0; i < notices.length; i++) {
            NOTICES.add(item("n" + (i + 1), notices[i], now - i * 86400000L));
        }
        for (int i = 1; i <= 3; i++) {
            JSONObject news = item("g" + i, "综合动态 " + i, now - i * 3600000L);
            news.put("imagePath", "/appicon/" + i + ".png");
            NEWS.add(news);
        }
        String[][] tenders = {
                {"示例市第一中学教学楼改造工程施工招标公告", "ZBGG", "施工"}, {"示例区道路提升工程监理招标公告", "ZBGG", "监理"},
                {"示例新区供水管网工程施工招标公告", "ZBGG", "施工"}, {"示例市体育馆照明改造中标结果公示", "ZBJGGS", "施工"},
                {"示例县污水处理厂设计中标结果公示", "ZBJGGS", "设计"}, {"示例园区综合楼勘察中标结果公示", "ZBJGGS", "勘察"}};
        for (int i = 0; i < tenders.length; i++) {
            JSONObject tender = item("t" + (i + 1), tenders[i][0], now - i * 7200000L);
            tender.put("projectId", "p" + (i + 1));
            tender.put("projectCode", "SLGC-2024-" + (101 + i));
            tender.put("dataType", "GCJS");
            tender.put("dataItemType", tenders[i][1]);
            tender.put("noticeType", "ZBGG".equals(tenders[i][1]) ? "招标公告" : "中标结果公示");
            tender.put("tenderTypeName", tenders[i][2]);
            tender.put("publishPlatform", "示例公共资源交易平台");
            TENDERS.add(tender);
        }
        section("B001", "示例市第一中学教学楼改造工程一标段", "开标一室", now - 60 * 60000L);
        section("B002", "示例新区供水管网工程施工二标段", "开标二室", now - 5 * 60000L);
        section("B003", "示例区道路提升工程监理标段", "开标三室", now + 2 * 3600000L);
        message("u1001", "secretary", "您关注的项目已发布澄清公告", now - 600000L, 0);
        message("u1001", "secretary", "您有一个标段今日开标, 请按时参加", now - 3600000L, 0);
        message("u1001", "secretary", "您的保证金已到账", now - 86400000L, 1);
        message("u1001", "approval", "李华提交了印章使用申请", now - 1800000L, 0);
        message("u1001", "backlog", "请上传示例新区供水管网工程的投标文件", now - 7200000L, 0);
    }

    private static void user(String id, String name, String phone, int subType, int roleType, String company, String licence) {
        JSONObject user = new JSONObject(true);
        user.put("userId", id);
        user.put("realName", name);
        user.put("telephone", phone);
        user.put("subType", subType);
        user.put("roleType", roleType);
        user.put("companyName", company);
        user.put("licenseNumber", licence);
        user.put("changeJoinUnit", company.isEmpty() ? 1 : 0);
        user.put("photoUrl", "");
        USERS.put(id, user);
    }

    private static JSONObject item(String id, String title, long time) {
        JSONObject item = new JSONObject(true);
        item.put("dataId", id);
        item.put("dataTitle", title);
        item.put("publishTime", format(time));
        return item;
    }

    /**
     * A bid section of the seed company, opening at openTime.
     */
    public static synchronized void section(String code, String name, String room, long openTime) {
        JSONObject section = new JSONObject(true);
        section.put("bidSectionCode", code);
        section.put("bidSectionName", name);
        section.put("projectName", name.replaceAll("[一二三]?标段$", ""));
        section.put("openbidRoom", room);
        section.put("openTime", openTime);
        section.put("bidders", Arrays.asList("91110000MA00000001"));
        SECTIONS.put(code, section);
    }

    /**
     * A message for the user, after the newer ones.
     */
    public static synchronized void message(String userId, String type, String info, long time, int status) {
        List<JSONObject> list = MESSAGES.computeIfAbsent(userId, k -> new ArrayList<>());
        JSONObject message = new JSONObject(true);
        message.put("id", "m" + (MESSAGES.values().stream().mapToInt(List::size).sum() + 1));
        message.put("type", type);
        message.put("meaagseInfo", info);
        message.put("createDate", format(time));
        message.put("status", status);
        list.add(message);
    }

    /**
     * What the portal's login does: binds the user to the device and gives a token.
     */
    public static synchronized String login(String userId, String deviceId, String phoneName) {
        JSONObject user = USERS.get(userId);
        user.put("deviceId", deviceId);
        user.put("phoneName", phoneName);
        user.put("bindingDate", format(System.currentTimeMillis()));
        return PortalServer.STATE.issueToken(userId, PortalState.TOKEN_TTL);
    }

    private static String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static String userOf(HttpExchange exchange, PortalState state) {
        return state.userOf(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    /**
     * GET ?userId=: the device the user last logged in on, and whether the phone number was bound to
     * another user or the user was removed from the company since.
     */
    static synchronized void singlePortVerify(HttpExchange exchange, PortalState state) throws IOException {
        JSONObject user = USERS.get(query(exchange).get("userId"));
        if (user == null) {
            Orders.reply(exchange, 1, false, "用户不存在", null);
            return;
        }
        JSONObject data = new JSONObject(true);
        for (String key : new String[]{"bindingDate", "phoneName", "deviceId", "isUpPhone", "isDelete"}) {
            data.put(key, user.get(key));
        }
        Orders.reply(exchange, 0, true, "成功", data);
    }

    /**
     * POST {regId, phoneType, userId, phoneBrand, systemUp}: keeps the push regId of the user (or of a guest).
     */
    static synchronized void saveRegId(HttpExchange exchange, PortalState state) throws IOException {
        JSONObject body = PortalServer.json(exchange);
        REG_IDS.put(String.valueOf(body.getString("userId")), body.getString("regId"));
        Orders.reply(exchange, 0, true, "成功", null);
    }

    /**
     * The user's home apps: the saved ones, else the first seven of the catalogue.
     */
    private static List<JSONObject> homeApps(String userId) {
        List<JSONObject> home = new ArrayList<>();
        List<String> codes = HOME_APPS.get(userId);
        for (JSONObject app : APPS) {
            if (codes == null ? home.size() < 7 : codes.contains(app.getString("appCode"))) {
                home.add(app);
            }
        }
        if (codes != null) {
            home.sort((a, b) -> codes.indexOf(a.getString("appCode")) - codes.indexOf(b.getString("appCode")));
        }
        return home;
    }

    /**
     * POST {appType, loginStatus, regId(the user id)}: appType 0 the home apps, 1 the others by group.
     */
    static synchronized void getAppList(HttpExchange exchange, PortalState state) throws IOException {
        JSONObject body = PortalServer.json(exchange);
        List<JSONObject> home = homeApps(body.getString("regId"));
        if ("0".equals(body.getString("appType"))) {
            Orders.reply(exchange, 0, true, "成功", home);
            return;
        }
        List<JSONObject> groups = new ArrayList<>();
        for (String group : GROUPS) {
            JSONArray list = new JSONArray();
            for (JSONObject app : APPS) {
                if (group.equals(app.getString("groupName")) && !home.contains(app)) {
                    list.add(app);
                }
            }
            if (!list.isEmpty()) {
                JSONObject data = new JSONObject(true);
                data.put("title", group);
                data.put("list", list);
                groups.add(data);
            }
        }
        Orders.reply(exchange, 0, true, "成功", groups);
    }

    /**
     * POST {homeLists, moreLists, regId}: saves the user's home apps in the order sent (at most 7).
     */
    static synchronized void saveApps(HttpExchange exchange, PortalState state) throws IOException {
        JSONObject body = PortalServer.json(exchange);
        String userId = body.getString("regId");
        JSONArray homeLists = body.getJSONArray("homeLists");
        if (!USERS.containsKey(userId) || !userId.equals(userOf(exchange, state))) {
            Orders.reply(exchange, 401, false, "请先登录", null);
        } else if (homeLists == null || homeLists.size() > 7) {
            Orders.reply(exchange, 1, false, "首页最多可添加7个功能", null);
        } else {
            List<String> codes = new ArrayList<>();
            for (int i = 0; i < homeLists.size(); i++) {
                codes.add(homeLists.getJSONObject(i).getString("appCode"));
            }
            HOME_APPS.put(userId, codes);
            Orders.reply(exchange, 0, true, "保存成功", null);
        }
    }

    /**
     * One page of a list, as {total, data}.
     */
    private static JSONObject page(List<JSONObject> all, int page, int pageSize) {
        JSONObject data = new JSONObject(true);
        data.put("total", all.size());
        int from = Math.min(all.size(), Math.max(0, (page - 1) * pageSize));
        data.put("data", new ArrayList<>(all.subList(from, Math.min(all.size(), from + pageSize))));
        return data;
    }

    /**
     * POST {dataCode:"TZGG", page, pageSize}: a page of notices, newest first.
     */
    static synchronized void notices(HttpExchange exchange, PortalState state) throws IOException {
        JSONObject body = PortalServer.json(exchange);
        Orders.reply(exchange, 0, true, "成功", page(NOTICES, body.getIntValue("page"), body.getIntValue("pageSize")));
    }

    /**
     * POST {dataCode:"GZDT"}: the news carousel.
     */
    static synchronized void news(HttpExchange exchange, PortalState state) throws IOException {
        Orders.reply(exchange, 0, true, "成功", NEWS);
    }

    /**
     * POST a page of tenders: {dataItemType:[{GGLX:[notice types]}], dataType, page, pageSize}, or without a
     * filter ({totalDateType, search, page, pageSize}) all of them.
     */
    static synchronized void tenders(HttpExchange exchange, PortalState state) throws IOException {
        JSONObject body = PortalServer.json(exchange);
        JSONArray itemTypes = body.getJSONArray("dataItemType");
        JSONArray kinds = itemTypes == null || itemTypes.isEmpty() ? null : itemTypes.getJSONObject(0).getJSONArray("GGLX");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject tender : TENDERS) {
            if ((kinds == null || kinds.contains(tender.getString("dataItemType")))
                    && (body.getString("dataType") == null || body.getString("dataType").equals(tender.getString("dataType")))) {
                found.add(tender);
            }
        }
        Orders.reply(exchange, 0, true, "成功", page(found, body.getIntValue("page"), body.getIntValue("pageSize")));
    }

    /**
     * The stage a section's opening is in now, or null before it opens.
     */
    private static String stage(JSONObject section) {
        long elapsed = System.currentTimeMillis() - section.getLongValue("openTime");
        if (elapsed < 0) {
            return null;
        }
        for (int i = 0; i < STAGE_SECONDS.length; i++) {
            elapsed -= STAGE_SECONDS[i] * 1000;
            if (elapsed < 0) {
                return STAGES[i];
            }
        }
        return STAGES[STAGES.length - 1];
    }

    /**
     * Seconds left in the current stage.
     */
    private static long secondsLeft(JSONObject section) {
        long elapsed = System.currentTimeMillis() - section.getLongValue("openTime");
        for (long seconds : STAGE_SECONDS) {
            elapsed -= seconds * 1000;
            if (elapsed < 0) {
                return -elapsed / 1000;
            }
        }
        return 0;
    }

    /**
     * GET: the bids whose opening is going on now.
     */
    static synchronized void openBidsNow(HttpExchange exchange, PortalState state) throws IOException {
        List<JSONObject> bids = new ArrayList<>();
        for (JSONObject section : SECTIONS.values()) {
            String stage = stage(section);
            if (stage != null && !STAGES[STAGES.length - 1].equals(stage)) {
                JSONObject bid = new JSONObject(true);
                bid.put("projectName", section.getString("bidSectionName"));
                bid.put("bidOpeningAddress", section.getString("openbidRoom"));
                bid.put("bidOpeningTime", format(section.getLongValue("openTime")));
                bids.add(bid);
            }
        }
        Orders.reply(exchange, 0, true, "成功", bids);
    }

    /**
     * GET (the user's token): today's openings of the sections the user's company bids in, one group per
     * section; state 0 waiting, 1 opening, 2 ended.
     */
    static synchronized void myOpenBids(HttpExchange exchange, PortalState state) throws IOException {
        JSONObject user = USERS.get(userOf(exchange, state));
        if (user == null) {
            Orders.reply(exchange, 401, false, "请先登录", null);
            return;
        }
        List<JSONObject> groups = new ArrayList<>();
        String today = format(System.currentTimeMillis()).substring(0, 10);
        for (JSONObject section : SECTIONS.values()) {
            if (section.getJSONArray("bidders").contains(user.getString("licenseNumber"))
                    && format(section.getLongValue("openTime")).startsWith(today)) {
                String stage = stage(section);
                JSONObject item = new JSONObject(true);
                item.put("bidSectionCode", section.getString("bidSectionCode"));
                item.put("bidSectionName", section.getString("bidSectionName"));
                item.put("openbidRoom", section.getString("openbidRoom"));
                item.put("openbidTime", String.valueOf(section.getLongValue("openTime")));
                item.put("openbidState", stage == null ? "0" : STAGES[STAGES.length - 1].equals(stage) ? "2" : "1");
                JSONObject group = new JSONObject(true);
                group.put("list", Arrays.asList(item));
                groups.add(group);
            }
        }
        Orders.reply(exchange, 0, true, "成功", groups);
    }

    /**
     * GET ?userId=: the user's information.
     */
    static synchronized void userInfo(HttpExchange exchange, PortalState state) throws IOException {
        JSONObject user = USERS.get(query(exchange).get("userId"));
        if (user == null || !user.getString("userId").equals(userOf(exchange, state))) {
            Orders.reply(exchange, 401, false, "请先登录", null);
            return;
        }
        JSONObject data = new JSONObject(true);
        for (String key : new String[]{"userId", "realName", "telephone", "subType", "roleType", "companyName", "licenseNumber", "changeJoinUnit", "photoUrl"}) {
            data.put(key, user.get(key));
        }
        Orders.reply(exchange, 0, true, "成功", data);
    }

    /**
     * GET ?licenseNumber=: the company's legal name now, and whether it differs from the caller's company name.
     */
    static synchronized void verifyCompanyName(HttpExchange exchange, PortalState state) throws IOException {
        String legalName = COMPANIES.get(query(exchange).get("licenseNumber"));
        JSONObject user = USERS.get(userOf(exchange, state));
        if (legalName == null || user == null) {
            Orders.reply(exchange, 1, false, "未查询到单位", null);
            return;
        }
        JSONObject data = new JSONObject(true);
        data.put("legalName", legalName);
        data.put("isLegalNameChange", !legalName.equals(user.getString("companyName")));
        Orders.reply(exchange, 0, true, "成功", data);
    }

    /**
     * POST (the user's token): the newest messages of each kind and the unread counts.
     */
    static synchronized void messageSummary(HttpExchange exchange, PortalState state) throws IOException {
        String userId = userOf(exchange, state);
        JSONObject user = USERS.get(userId);
        if (user == null) {
            Orders.reply(exchange, 401, false, "请先登录", null);
            return;
        }
        JSONObject data = new JSONObject(true);
        for (String type : new String[]{"secretary", "backlog", "approval"}) {
            JSONArray list = new JSONArray();
            int unread = 0;
            for (JSONObject message : MESSAGES.getOrDefault(userId, new ArrayList<>())) {
                if (type.equals(message.getString("type"))) {
                    list.add(message);
                    unread += message.getIntValue("status") == 1 ? 0 : 1;
                }
            }
            data.put(type + "List", list);
            data.put(type + "Num", unread);
        }
        data.put("approvaNum", data.remove("approvalNum"));
        data.put("userRole", user.getIntValue("subType") == 2);
        data.put("msgStatus", data.getIntValue("approvaNum") > 0);
        Orders.reply(exchange, 0, true, "成功", data);
    }

    /**
     * POST {userId, messageList}: marks the messages sent as read.
     */
    static synchronized void updateMessageStatus(HttpExchange exchange, PortalState state) throws IOException {
        JSONObject body = PortalServer.json(exchange);
        String userId = userOf(exchange, state);
        JSONArray sent = body.getJSONArray("messageList");
        if (userId == null || !userId.equals(body.getString("userId")) || sent == null) {
            Orders.reply(exchange, 401, false, "请先登录", null);
            return;
        }
        for (JSONObject message : MESSAGES.getOrDefault(userId, new ArrayList<>())) {
            for (int i = 0; i < sent.size(); i++) {
                if (message.getString("id").equals(sent.getJSONObject(i).getString("id"))) {
                    message.put("status", 1);
                }
            }
        }
        Orders.reply(exchange, 0, true, "成功", null);
    }

    /**
     * GET ?telephone=&bidSectionCode=: the opening's stage; the first report of a stage to a watcher is a
     * notice (notice false), later ones count its time down (notice true, waitingTime the seconds left).
     */
    static synchronized void bidNowStatus(HttpExchange exchange, PortalState state) throws IOException {
        Map<String, String> query = query(exchange);
        JSONObject section = SECTIONS.get(query.get("bidSectionCode"));
        String stage = section == null ? null : stage(section);
        if (stage == null) {
            Orders.reply(exchange, 1, false, "开标未开始", null);
            return;
        }
        String watcher = query.get("telephone") + "/" + query.get("bidSectionCode");
        JSONObject data = new JSONObject(true);
        data.put("notice", stage.equals(REPORTED.put(watcher, stage)));
        data.put("bidMenu", new JSONObject(Collections.<String, Object>singletonMap("menuName", stage)));
        data.put("waitingTime", COUNTDOWN.contains(stage) ? secondsLeft(section) : 0);
        Orders.reply(exchange, 0, true, "成功", data);
    }

    /**
     * GET ?uniqueId=<section> (the user's token): whether the user's company uploaded its bid file and
     * decrypted it (uploaded, not yet decrypted, unless set).
     */
    static synchronized void fileStatus(HttpExchange exchange, PortalState state) throws IOException {
        JSONObject user = USERS.get(userOf(exchange, state));
        JSONObject section = SECTIONS.get(query(exchange).get("uniqueId"));
        if (user == null || section == null) {
            Orders.reply(exchange, 1, false, "未查询到投标文件", null);
            return;
        }
        JSONObject status = FILE_STATUS.get(section.getString("bidSectionCode") + "/" + user.getString("licenseNumber"));
        if (status == null) {
            status = new JSONObject(true);
            status.put("fileUploadStatus", section.getJSONArray("bidders").contains(user.getString("licenseNumber")));
            status.put("decryptionStatus", false);
        }
        Orders.reply(exchange, 0, true, "成功", status);
    }

    /**
     * The live room's page /live/<section>, and its /set-nickname?nickname=, which keeps the name shown.
     */
    static synchronized void live(HttpExchange exchange, PortalState state) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/set-nickname")) {
            NICKNAMES.put(path.substring(0, path.length() - "/set-nickname".length()), query(exchange).get("nickname"));
            Orders.reply(exchange, 0, true, "成功", null);
            return;
        }
        byte[] page = ("<html><body><h3>开标直播 " + path.substring(path.lastIndexOf('/') + 1) + "</h3></body></html>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    /**
     * /appicon/<group>.png: a plain icon in the group's colour.
     */
    static void appIcon(HttpExchange exchange, PortalState state) throws IOException {
        String name = exchange.getRequestURI().getPath().replaceAll(".*/", "").replace(".png", "");
        Color[] colors = {new Color(0x1E73FF), new Color(0xFF8A00), new Color(0x2EC48A), new Color(0x8E6CF0), new Color(0x5B6B86)};
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colors[name.matches("[0-4]") ? Integer.parseInt(name) : 4]);
        g.fillRoundRect(0, 0, 96, 96, 28, 28);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }
}
