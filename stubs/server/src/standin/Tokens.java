/*
 * Stand-in server (part of the stand-in for the publication's servers, see StandInServer):
 * the signed tokens and tickets it hands out and checks again later. Each is its readable
 * payload plus an HMAC-SHA256 under the secret in the data folder's service.json, so nothing
 * it issued can be altered or forged by a client.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Tokens {

    private final byte[] _secret;

    Tokens(String secret) {
        _secret = secret.getBytes(StandardCharsets.UTF_8);
    }

    /** Base64 of the HMAC of the given bytes: the x-es-signature of a signed response body. */
    String signature(byte[] body) {
        return Base64.getEncoder().encodeToString(hmac(body));
    }

    boolean checkSignature(byte[] body, String signature) {
        if (signature == null) {
            return false;
        }
        try {
            return MessageDigest.isEqual(hmac(body), Base64.getDecoder().decode(signature));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** A token of the given kind carrying the fields, e.g. issue("device", "d-1"). */
    String issue(String kind, String... fields) {
        StringBuilder payload = new StringBuilder(kind);
        for (String field : fields) {
            payload.append('|').append(field);
        }
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString(bytes) + "." + b64.encodeToString(hmac(bytes));
    }

    /** The fields of a token of the given kind, or null if it is malformed, altered or of another kind. */
    String[] open(String kind, String token) {
        if (token == null) {
            return null;
        }
        int dot = token.indexOf('.');
        if (dot <= 0) {
            return null;
        }
        try {
            Base64.Decoder b64 = Base64.getUrlDecoder();
            byte[] payload = b64.decode(token.substring(0, dot));
            if (!MessageDigest.isEqual(hmac(payload), b64.decode(token.substring(dot + 1)))) {
                return null;
            }
            String[] parts = new String(payload, StandardCharsets.UTF_8).split("\\|", -1);
            if (!parts[0].equals(kind)) {
                return null;
            }
            String[] fields = new String[parts.length - 1];
            System.arraycopy(parts, 1, fields, 0, fields.length);
            return fields;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private byte[] hmac(byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(_secret, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
