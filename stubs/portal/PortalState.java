package portal;

import com.sun.net.httpserver.Headers;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the portal stand-in keeps between calls: the tokens it issued, the files it received, and
 * the calls it answered ("METHOD path token"; the last one's headers).
 */
public class PortalState {

    public static final long TOKEN_TTL = 2 * 60 * 60 * 1000L;

    public final List<String> calls = new CopyOnWriteArrayList<>();
    public volatile Headers lastHeaders;
    /**
     * The portal answers every API call with code 404 while it is being upgraded.
     */
    public volatile boolean upgrading;

    private static class Token {
        final String userId;
        final long expiresAt;
        boolean replaced;

        Token(String userId, long expiresAt) {
            this.userId = userId;
            this.expiresAt = expiresAt;
        }
    }

    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private KeyPair keys;

    /**
     * A new token for the user, valid for ttlMillis (what a login gives).
     */
    public synchronized String issueToken(String userId, long ttlMillis) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new Token(userId, System.currentTimeMillis() + ttlMillis));
        return token;
    }

    /**
     * True for a token this portal issued that has expired or been replaced by a refresh.
     */
    public synchronized boolean isStale(String token) {
        Token t = tokens.get(token);
        return t != null && (t.replaced || t.expiresAt <= System.currentTimeMillis());
    }

    /**
     * Replaces the user's token (expired or not) with a new one; null when the token is not this
     * user's or was already replaced.
     */
    public synchronized String refresh(String token, String userId) {
        Token t = tokens.get(token);
        if (t == null || t.replaced || !t.userId.equals(userId)) {
            return null;
        }
        t.replaced = true;
        return issueToken(userId, TOKEN_TTL);
    }

    /**
     * The user of a token this portal issued that is still good, else null (security: the CA order endpoints).
     */
    public synchronized String userOf(String token) {
        Token t = token == null ? null : tokens.get(token);
        return t == null || isStale(token) ? null : t.userId;
    }

    public synchronized String storeFile(byte[] data) {
        String id = "f" + (files.size() + 1);
        files.put(id, data);
        return id;
    }

    public synchronized byte[] file(String id) {
        return files.get(id);
    }

    public synchronized KeyPair keys() {
        if (keys == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
                keys = generator.generateKeyPair();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return keys;
    }
}
