package quatetix.saas.mobileshield.sdk.business;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quatetix.saas.mobileshield.sdk.business.define.CryptoSegment;

/** The RSA jobs: the server-made key split with the device, co-signing and co-decryption. */
@RunWith(RobolectricTestRunner.class)
public class RsaCoSigningTest extends ShieldTestSupport {

    @Test
    public void rsaShareCoSignsAndCoDecrypts() throws Exception {
        CryptoSegment model = rsa();
        Answer registered = new Answer();
        model.sendRequest(1024, USER, PIN, DN, registered);
        String stored = registered.ok();
        assertEquals(Base64.getEncoder().encodeToString(ca.account(USER, "RSA1024").publicKey), stored);
        RSAPublicKey publicKey = model.parsePublicKey(Base64.getDecoder().decode(stored));

        byte[] message = "bid 2024-002".getBytes(StandardCharsets.UTF_8);
        Answer signed = new Answer();
        model.sendRequest(1024, USER, PIN, model.digestWithKey(message, "SHA-256"), signed);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(message);
        assertTrue(verifier.verify(Base64.getDecoder().decode(signed.ok())));

        byte[] plain = "session key 0123".getBytes(StandardCharsets.UTF_8);
        Answer encrypted = new Answer();
        model.sendRequest(1024, USER, plain, encrypted);
        Answer decrypted = new Answer();
        model.sendRequest4(1024, USER, PIN, Base64.getDecoder().decode(encrypted.ok()), decrypted);
        assertArrayEquals(plain, Base64.getDecoder().decode(decrypted.ok()));
    }
}
