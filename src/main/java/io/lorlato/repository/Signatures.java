package io.lorlato.repository;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** Ed25519 signatures in the Base64 text form that manifest.sig and trusted-keys.json carry. */
public final class Signatures {

    private static final String ALGORITHM = "Ed25519";

    private Signatures() {}

    public static String sign(PrivateKey key, byte[] data) throws GeneralSecurityException {
        Signature s = Signature.getInstance(ALGORITHM);
        s.initSign(key);
        s.update(data);
        return Base64.getEncoder().encodeToString(s.sign());
    }

    /** False for a signature that does not verify, does not decode, or does not fit the key. */
    public static boolean verify(PublicKey key, byte[] data, String base64) {
        try {
            Signature s = Signature.getInstance(ALGORITHM);
            s.initVerify(key);
            s.update(data);
            return s.verify(Base64.getDecoder().decode(base64));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Decodes a Base64 X.509 public key; a key of another algorithm and bad Base64 are both a
     * GeneralSecurityException, the one failure TrustStore handles.
     */
    public static PublicKey decodePublic(String base64X509) throws GeneralSecurityException {
        byte[] encoded;
        try {
            encoded = Base64.getDecoder().decode(base64X509);
        } catch (IllegalArgumentException e) {
            throw new InvalidKeySpecException("public key is not Base64", e);
        }
        return KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(encoded));
    }
}
