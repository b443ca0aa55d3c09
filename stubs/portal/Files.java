package portal;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Uploads (multipart/form-data: the file part is kept, its id answered as data) and the stored
 * files served back at /files/{id}, a byte range when asked for one.
 */
class Files {

    static void upload(HttpExchange exchange, PortalState state) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        String id = null;
        if (at >= 0) {
            byte[] delimiter = ("\r\n--" + type.substring(at + 9)).getBytes(StandardCharsets.ISO_8859_1);
            byte[] body = PortalServer.read(exchange);
            byte[] all = new byte[body.length + 2];
            all[0] = '\r';
            all[1] = '\n';
            System.arraycopy(body, 0, all, 2, body.length);
            byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            for (int part = indexOf(all, delimiter, 0); part >= 0; ) {
                int head = indexOf(all, blank, part);
                int next = indexOf(all, delimiter, part + delimiter.length);
                if (head < 0 || next < 0) {
                    break;
                }
                if (new String(all, part, head - part, StandardCharsets.UTF_8).contains("filename=")) {
                    id = state.storeFile(Arrays.copyOfRange(all, head + blank.length, next));
                }
                part = next;
            }
        }
        if (id == null) {
            PortalServer.reply(exchange, 1, "没有收到文件", null);
        } else {
            PortalServer.reply(exchange, 0, "上传成功", id);
        }
    }

    static void download(HttpExchange exchange, PortalState state) throws IOException {
        byte[] data = state.file(exchange.getRequestURI().getPath().substring("/files/".length()));
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
        if (from >= data.length && from > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        if (from > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, from, data.length - from);
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
