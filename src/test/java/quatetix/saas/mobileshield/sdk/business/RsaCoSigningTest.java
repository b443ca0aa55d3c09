/*
 * Checks the RSA 1024 path of CryptoSegment against the ca from ShieldTestSupport. Registration
 * returns the public key the ca holds for the account, joint signatures verify with plain
 * SHA256withRSA, and data encrypted under that key comes back through joint decryption. The second
 * test wraps an SM4 key under the account key, protects a fresh RSA private key with it, and has
 * the SDK recover an RSA-encrypted block.
 */
package quatetix.saas.mobileshield.sdk.business;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quatetix.saas.mobileshield.sdk.business.define.CryptoSegment;
import quatetix.saas.mobileshield.sdk.business.define.CryptoUtils;

/** The RSA jobs: the server-made key split with the device, co-signing and co-decryption. */
@RunWith(RobolectricTestRunner.class)
public class RsaCoSigningTest extends ShieldTestSupport {

    @Test
    public void rsaShareCoSignsAndCoDecrypts() throws Exception {
        CryptoSegment model = rsa();
        Answer registered = new Answer();
        model.sendRequest(1024, USER, PIN, DN, registered);
        String stored = registered.ok();
        // The stored value is the base64 of the public key recorded for this account under
        // RSA1024.
        assertEquals(Base64.getEncoder().encodeToString(ca.account(USER, "RSA1024").publicKey), stored);
        RSAPublicKey publicKey = model.parsePublicKey(Base64.getDecoder().decode(stored));

        byte[] message = "bid 2024-002".getBytes(StandardCharsets.UTF_8);
        Answer signed = new Answer();
        // Only the SHA-256 digest is sent, while the check below hashes the raw message itself, so
        // the reply must be a standard SHA256withRSA signature.
        model.sendRequest(1024, USER, PIN, model.digestWithKey(message, "SHA-256"), signed);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(message);
        assertTrue(verifier.verify(Base64.getDecoder().decode(signed.ok())));

        byte[] plain = "session key 0123".getBytes(StandardCharsets.UTF_8);
        Answer encrypted = new Answer();
        // Encrypting under the account's public key needs no PIN.
        model.sendRequest(1024, USER, plain, encrypted);
        Answer decrypted = new Answer();
        model.sendRequest4(1024, USER, PIN, Base64.getDecoder().decode(encrypted.ok()), decrypted);
        assertArrayEquals(plain, Base64.getDecoder().decode(decrypted.ok()));
    }

    @Test
    public void aCoDecryptedSymmetricKeyOpensThePrivateKeyItProtects() throws Exception {
        CryptoSegment model = rsa();
        Answer registered = new Answer();
        model.sendRequest(1024, USER, PIN, DN, registered);
        registered.ok();
        byte[] sm4Key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        Answer wrapped = new Answer();
        model.sendRequest(1024, USER, sm4Key, wrapped);

        // an RSA key whose PKCS#8 form fills whole SM4 blocks, kept under the symmetric key, and a block for it
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair;
        do {
            pair = generator.generateKeyPair();
        } while (pair.getPrivate().getEncoded().length % 16 != 0);
        byte[] protectedKey = CryptoUtils.sm4EcbEncrypt(pair.getPrivate().getEncoded(), sm4Key);
        byte[] block = new byte[256];
        // A leading byte of 1 keeps the 256-byte value below the 2048-bit modulus, whose top byte
        // is at least 0x80, so raw RSA takes it unreduced.
        block[0] = 1;
        // The SM4 key fills the last 16 bytes, 240 to 255.
        System.arraycopy(sm4Key, 0, block, 240, 16);
        Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
        rsa.init(Cipher.ENCRYPT_MODE, pair.getPublic());

        Answer decrypted = new Answer();
        // The SDK must unwrap the SM4 key, open the protected private key with it, and decrypt the
        // RSA block with that key.
        model.sendRequest(1024, USER, PIN, rsa.doFinal(block), Base64.getDecoder().decode(wrapped.ok()), protectedKey, 65, 48, null, decrypted);
        // With no padding, the whole 256-byte block comes back as it was.
        assertArrayEquals(block, Base64.getDecoder().decode(decrypted.ok()));
    }
}
