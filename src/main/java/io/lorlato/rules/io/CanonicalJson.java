package io.lorlato.rules.io;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.JsonNodeFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * The one byte form of a JSON document that digests and signatures are taken over: UTF-8, object keys sorted at
 * every level, no whitespace. Two documents that differ only in key order or layout have the same canonical bytes.
 */
public final class CanonicalJson {

    private static final ObjectMapper CANONICAL =
            JsonMapper.builder().enable(JsonNodeFeature.WRITE_PROPERTIES_SORTED).build();

    private CanonicalJson() {}

    public static byte[] bytes(JsonNode node) {
        try {
            return CANONICAL.writeValueAsBytes(node);
        } catch (JsonProcessingException e) {
            // A tree already in memory always serialises; this only wraps the checked signature.
            throw new IllegalStateException(e);
        }
    }

    /** {@code sha256:} followed by the lowercase hex digest of the canonical bytes. */
    public static String digest(JsonNode node) {
        return "sha256:" + sha256Hex(bytes(node));
    }

    public static String sha256Hex(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            // Every Java runtime must provide SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
