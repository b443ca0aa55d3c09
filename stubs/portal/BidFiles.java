package portal;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * pdf: a bid's files. The portal publishes documents to five lists of a bid (/bidFile/getBidFileList,
 * getBidResultFileList, getBidObjectionFileList, getBidInquiryFileList, getBidQuestionsFileList); each
 * document is a PDF kept with the portal's files and served at /files/{id}. /tender/upFileDownStatus
 * records that a user downloaded a project's file.
 */
public class BidFiles {

    static final List<String> LISTS = Arrays.asList("getBidFileList", "getBidResultFileList",
            "getBidObjectionFileList", "getBidInquiryFileList", "getBidQuestionsFileList");

    private static final Map<String, List<JSONObject>> PUBLISHED = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> DOWNLOADS = new ConcurrentHashMap<>();

    /**
     * Publishes a document of the given number of pages to a list of the bid.
     *
     * @return its entry as the list answers it: {pdfUrl, pdfName, pdfId, size}
     */
    public static JSONObject publish(String list, String bidCode, String pdfName, int pages) {
        if (!LISTS.contains(list)) {
            throw new IllegalArgumentException(list);
        }
        byte[] pdf = pdf(pdfName, pages);
        String id = PortalServer.STATE.storeFile(pdf);
        JSONObject entry = new JSONObject(true);
        entry.put("pdfUrl", "http://" + System.getProperty("app.host", "127.0.0.1:3784") + "/files/" + id);
        entry.put("pdfName", pdfName);
        entry.put("pdfId", id);
        entry.put("size", String.format(Locale.CHINA, "%.1fKB", pdf.length / 1024.0));
        PUBLISHED.computeIfAbsent(list + "?" + bidCode, k -> new CopyOnWriteArrayList<>()).add(entry);
        return entry;
    }

    /**
     * The users who reported downloading the project's file.
     */
    public static Set<String> downloads(String projectId) {
        Set<String> users = DOWNLOADS.get(projectId);
        return users == null ? new CopyOnWriteArraySet<String>() : users;
    }

    /**
     * GET /bidFile/{list}?bidCode=: {data: [entries]} (an empty array for a bid with nothing published).
     */
    static void list(HttpExchange exchange, PortalState state) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String list = path.substring(path.lastIndexOf('/') + 1);
        String query = exchange.getRequestURI().getQuery();
        String bidCode = query != null && query.startsWith("bidCode=") ? query.substring(8) : "";
        if (!LISTS.contains(list)) {
            exchange.sendResponseHeaders(404, -1);
        } else if (bidCode.isEmpty()) {
            PortalServer.reply(exchange, 1, "bidCode不能为空", null);
        } else {
            List<JSONObject> entries = PUBLISHED.get(list + "?" + bidCode);
            PortalServer.reply(exchange, 0, "成功", entries == null ? new ArrayList<>() : entries);
        }
    }

    /**
     * POST {fileDownStatus:"1", projectId, userId}: the record, {projectId, fileDownStatus, downloads}.
     */
    static void upFileDownStatus(HttpExchange exchange, PortalState state) throws IOException {
        JSONObject body = PortalServer.json(exchange);
        String projectId = body.getString("projectId");
        if (projectId == null || projectId.isEmpty() || !"1".equals(body.getString("fileDownStatus"))) {
            PortalServer.reply(exchange, 1, "参数错误", null);
            return;
        }
        Set<String> users = DOWNLOADS.computeIfAbsent(projectId, k -> new CopyOnWriteArraySet<>());
        users.add(String.valueOf(body.getString("userId")));
        JSONObject data = new JSONObject(true);
        data.put("projectId", projectId);
        data.put("fileDownStatus", "1");
        data.put("downloads", users.size());
        PortalServer.reply(exchange, 0, "成功", data);
    }

    /**
     * A PDF of A4 pages, each naming the document (ASCII letters only; others as '?') and its page number.
     */
    static byte[] pdf(String name, int pages) {
        String title = name.replaceAll("[^ -~]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < pages; i++) {
            String text = "BT /F1 24 Tf 72 760 Td (" + title + ") Tj 0 -40 Td (Page " + (i + 1) + " / " + pages + ") Tj ET";
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >>"
                    + " /Contents " + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int start = out.size();
        write(out, xref + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }
}
