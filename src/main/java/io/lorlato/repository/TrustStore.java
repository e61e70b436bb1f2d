/*
 * Keeps the public keys trusted for publishing and the set of revoked payload digests, both stored
 * as JSON files in one directory. load builds a snapshot that no method of this class changes
 * afterwards, so call it again to see later writes. The static trust and revoke methods each read,
 * change and rewrite one file while holding both the class monitor and an exclusive file lock.
 * write saves to a temp file and then moves it into place atomically.
 */
package io.lorlato.repository;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.rules.io.DocumentLimits;
import io.lorlato.rules.io.SafeDocumentLoader;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** The local trusted-key store and revocation set.
 *  Only public keys are handled here. */
public final class TrustStore {

    public static final String KEYS = "trusted-keys.json";
    public static final String REVOKED = "revoked.json";

    public record TrustedKey(String keyId, PublicKey key, String owner, List<String> roles) {
        public boolean canPublish() {
            return roles.contains("PUBLISHER");
        }
    }

    private final Path dir;
    /**
     * Filled only by load, keyed by each entry's keyId. A later duplicate keyId replaces an
     * earlier one.
     */
    private final Map<String, TrustedKey> keys; // keyId -> key
    private final Set<String> revoked;          // payloadDigest set
    /**
     * Null when revoked.json is absent or has no updatedAt field.
     */
    private final String revocationUpdatedAt;

    private TrustStore(Path dir, Map<String, TrustedKey> keys, Set<String> revoked, String revocationUpdatedAt) {
        this.dir = dir;
        this.keys = keys;
        this.revoked = revoked;
        this.revocationUpdatedAt = revocationUpdatedAt;
    }

    /**
     * Missing files give an empty store rather than an error, so a fresh home trusts no key and
     * revokes nothing.
     */
    public static TrustStore load(Path dir) throws IOException {
        Map<String, TrustedKey> keys = new LinkedHashMap<>();
        Set<String> revoked = new LinkedHashSet<>();
        String updated = null;
        SafeDocumentLoader loader = new SafeDocumentLoader(DocumentLimits.manifests());
        Path kf = dir.resolve(KEYS);
        if (Files.isRegularFile(kf)) {
            for (JsonNode k : loader.load(kf).path("keys")) {
                try {
                    List<String> roles = new ArrayList<>();
                    k.path("roles").forEach(r -> roles.add(r.asText()));
                    // A missing keyId or publicKey makes get return null and throw
                    // NullPointerException. That and a key that fails to decode are turned into an
                    // IOException naming the entry's keyId, or "?" when it has none.
                    keys.put(k.get("keyId").asText(), new TrustedKey(
                            k.get("keyId").asText(),
                            Signatures.decodePublic(k.get("publicKey").asText()),
                            k.path("owner").asText(null),
                            List.copyOf(roles)));
                } catch (GeneralSecurityException | NullPointerException e) {
                    throw new IOException("invalid trusted key entry: "
                            + k.path("keyId").asText("?"));
                }
            }
        }
        Path rf = dir.resolve(REVOKED);
        if (Files.isRegularFile(rf)) {
            JsonNode r = loader.load(rf);
            // revoke appends without checking for duplicates, and the set collapses repeated
            // digests here.
            r.path("payloadDigests").forEach(d -> revoked.add(d.asText()));
            updated = r.path("updatedAt").asText(null);
        }
        return new TrustStore(dir, keys, revoked, updated);
    }

    public Optional<TrustedKey> key(String keyId) {
        return Optional.ofNullable(keys.get(keyId));
    }

    public boolean isRevoked(String payloadDigest) {
        return revoked.contains(payloadDigest);
    }

    public String revocationUpdatedAt() {
        return revocationUpdatedAt;
    }

    public Path dir() {
        return dir;
    }

    /** Persists a trusted key, replacing any entry with the same keyId. */
    public static synchronized void trust(Path dir, String keyId, String publicKeyBase64, String owner,
                                          List<String> roles) throws IOException {
        try {
            // The key is decoded first, so a bad key is rejected before the directory, lock or
            // file is touched.
            Signatures.decodePublic(publicKeyBase64); // validate
        } catch (GeneralSecurityException e) {
            throw new IOException("not an Ed25519 public key");
        }
        Files.createDirectories(dir);
        try (FileChannel lock = lock(dir)) {
            ObjectMapper m = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
            Path kf = dir.resolve(KEYS);
            // The cast needs the existing file's top level to be a JSON object.
            ObjectNode root = Files.isRegularFile(kf) ? (ObjectNode) m.readTree(kf.toFile()) : m.createObjectNode();
            ArrayNode keys = root.withArray("keys");
            // Walking from the end lets removals not shift unvisited indices, so entries with this
            // keyId at positions 1 and 3 are both dropped. The new entry is then appended last.
            for (int i = keys.size() - 1; i >= 0; i--) { // drop any existing entry with this keyId
                if (keys.get(i).path("keyId").asText().equals(keyId)) {
                    keys.remove(i);
                }
            }
            ObjectNode k = keys.addObject();
            k.put("keyId", keyId);
            // Surrounding whitespace is trimmed here but was not trimmed before the validation
            // decode above.
            k.put("publicKey", publicKeyBase64.trim());
            k.put("owner", owner);
            ArrayNode r = k.putArray("roles");
            roles.forEach(r::add);
            write(m, kf, root);
        }
    }

    public static synchronized void revoke(Path dir, String payloadDigest, String reason) throws IOException {
        Files.createDirectories(dir);
        try (FileChannel lock = lock(dir)) {
            ObjectMapper m = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
            Path rf = dir.resolve(REVOKED);
            ObjectNode root = Files.isRegularFile(rf) ? (ObjectNode) m.readTree(rf.toFile()) : m.createObjectNode();
            // Every call appends the digest, plus a reason record, and stamps updatedAt with the
            // current instant in ISO-8601 form.
            root.withArray("payloadDigests").add(payloadDigest);
            ArrayNode reasons = root.withArray("reasons");
            reasons.addObject().put("payloadDigest", payloadDigest).put("reason", reason);
            root.put("updatedAt", java.time.Instant.now().toString());
            write(m, rf, root);
        }
    }

    /**
     * Holds the store's lock file until the channel is closed. With the monitor of trust and revoke,
     * one read-modify-write of the store runs at a time, across threads and processes alike.
     */
    private static FileChannel lock(Path dir) throws IOException {
        FileChannel channel =
                FileChannel.open(dir.resolve(".lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        // Blocks until the exclusive lock is granted. Closing the returned channel in the caller's
        // try-with-resources releases it.
        channel.lock();
        return channel;
    }

    static void write(ObjectMapper m, Path file, ObjectNode root) throws IOException {
        // The fixed temp name is shared by all writers of the file, so trust and revoke write under
        // the store's lock.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        // The temp file is written in full before the move, so readers of the store see either the
        // old file or the new one, never a partial write.
        m.writeValue(tmp.toFile(), root);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
