package xinyan;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for XinYan's (新颜) identity-verification SDK and service, which the app's PersonalVerifierImpl
 * names (merchant memberId and terminalId); no registry serves it. Written from the verifier's needs only.
 * No camera or face engine runs here. A face verification sends the merchant, the order (transId), the name
 * and the ID number to the service, which the portal stand-in hosts at app.host (/xinyan/faceVerify, as the
 * service tells the merchant's server the outcome of its orders); its answer comes back through the callback,
 * with the order as the token. An ID verification cannot read a card on this machine: it asks for the user's
 * input.
 */
public final class XinYanSdk {

    public interface FaceCallback {
        void onResult(boolean success, String token, String message);
    }

    public interface IdCallback {
        void onResult(boolean needInput, boolean success, String message);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile String memberId;
    private static volatile String terminalId;

    private XinYanSdk() {
    }

    public static void init(String memberId, String terminalId) {
        XinYanSdk.memberId = memberId;
        XinYanSdk.terminalId = terminalId;
    }

    public static void startIdVerify(Activity activity, String transId, final IdCallback callback) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(true, false, "无法读取身份证, 请输入身份信息");
            }
        });
    }

    public static void startFaceVerify(Activity activity, final String transId, final String name, final String idNo,
                                       final FaceCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject answer = send(transId, name, idNo);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult("0".equals(answer.getString("code")), transId, answer.getString("message"));
                    }
                });
            }
        }, "xinyan-verify").start();
    }

    private static JSONObject send(String transId, String name, String idNo) {
        JSONObject request = new JSONObject();
        request.put("memberId", memberId);
        request.put("terminalId", terminalId);
        request.put("transId", transId);
        request.put("name", name);
        request.put("idNo", idNo);
        try {
            URL url = new URL("http://" + System.getProperty("app.host", "127.0.0.1:3784") + "/xinyan/faceVerify");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            return JSON.parseObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            JSONObject failure = new JSONObject();
            failure.put("code", "-1");
            failure.put("message", "网络异常");
            return failure;
        }
    }
}
