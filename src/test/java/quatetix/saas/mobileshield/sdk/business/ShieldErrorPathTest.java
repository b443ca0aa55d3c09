/*
 * Covers how CryptoSegment reports failure. A closed ca gives the network error text and a reply
 * that is not JSON gives the data error text. A key share whose stored device id has changed is
 * refused, and a stored public-key file without its device random fails. The server cases go
 * through registration; the storage cases write the SDK's files directly before the call.
 */
package quatetix.saas.mobileshield.sdk.business;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quatetix.saas.mobileshield.sdk.SdkConfig;
import quatetix.saas.mobileshield.sdk.business.define.CryptoSegment;
import quatetix.saas.mobileshield.sdk.business.utils.SdkStorageUtils;

/** What the SDK reports when the CA cannot be reached, answers garbage, or the key store comes from another device. */
@RunWith(RobolectricTestRunner.class)
public class ShieldErrorPathTest extends ShieldTestSupport {

    @Test
    public void unreachableServerIsANetworkError() throws Exception {
        // With the ca closed, the connection to its port can't be made.
        ca.close();
        Answer answer = new Answer();
        sm2().sendRequest(256, USER, PIN, DN, answer);
        assertEquals("网络通讯异常", answer.failed());
    }

    @Test
    public void replyThatIsNoJsonIsADataError() throws Exception {
        // Port 0 takes any free port on loopback, with a backlog of 1.
        try (ServerSocket garbage = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Points the SDK at this socket instead of the ca.
            SdkConfig.port = garbage.getLocalPort();
            Thread thread = new Thread(() -> {
                try (Socket socket = garbage.accept(); OutputStream out = socket.getOutputStream()) {
                    // Reads the request once, up to 8192 bytes, then answers with HTML that can't
                    // be parsed as JSON.
                    socket.getInputStream().read(new byte[8192]);
                    out.write("<html>bad gateway</html>\n".getBytes("UTF-8"));
                } catch (Exception ignored) {
                }
            });
            thread.start();
            Answer answer = new Answer();
            sm2().sendRequest(256, USER, PIN, DN, answer);
            assertEquals("网络数据异常", answer.failed());
        }
    }

    @Test
    public void keyShareBoundToAnotherDeviceIsRefused() throws Exception {
        CryptoSegment model = sm2();
        registerSm2(model);
        Answer here = new Answer();
        model.sendRequest(256, USER, PIN, new byte[32], here);
        // Signing works while the stored device record still matches.
        here.ok();

        Map<String, String> otherDevice = new HashMap<>();
        otherDevice.put("ANDROIDID", "device-b");
        // Replaces the map stored for USER with one whose ANDROIDID differs, so the same share now
        // belongs to another device.
        SdkStorageUtils.saveObjectMap(context, USER, otherDevice);
        Answer there = new Answer();
        model.sendRequest(256, USER, PIN, new byte[32], there);
        there.failed();
    }

    @Test
    public void aStoredPublicKeyWithoutItsDeviceRandomIsAnError() throws Exception {
        // The public-key file the SDK reads for USER's SM2 256 key, under external storage.
        File stored = new File(Environment.getExternalStorageDirectory(), "Android/" + USER + "/SM2256/PUBKEY.Data");
        stored.getParentFile().mkdirs();
        HashMap<String, String> publicKey = new HashMap<>();
        // The map holds only PUBKEY, with no device random beside it.
        publicKey.put("PUBKEY", "AAAA");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(stored))) {
            out.writeObject(publicKey);
        }
        Answer answer = new Answer();
        sm2().sendRequest(USER, "SM2", answer);
        answer.failed();
    }
}
