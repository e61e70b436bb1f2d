package io.lorlato.repository;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.rules.io.CanonicalJson;
import io.lorlato.rules.io.SafeDocumentLoader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Which installed packages each project uses. The current set and the earlier sets live in the user home under
 * {@code projects/<digest of the project root>/activation.json}, so activating changes nothing in the project
 * itself; only {@link #writeLock} writes into the project, the {@code rules.lock.json} a team shares.
 */
public final class ProjectActivation {

    private static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    private static final TypeReference<List<ActivePackage>> SET = new TypeReference<>() {};
    private static final TypeReference<List<List<ActivePackage>>> SETS = new TypeReference<>() {};

    /** One package in a project's active set. A lock entry without a digest reads as payloadDigest "". */
    public record ActivePackage(String packageId, String packageVersion, String payloadDigest, String trust,
            String activatedAt, String reason) {
        public ActivePackage {
            if (payloadDigest == null) payloadDigest = "";
        }
    }

    private final UserHome home;

    public ProjectActivation(UserHome home) {
        this.home = home;
    }

    /** The current set; before any activation, the packages of the project's lock file, if any. */
    public List<ActivePackage> active(Path root) throws IOException {
        JsonNode state = readState(root);
        if (state != null) return JSON.convertValue(state.path("active"), SET);
        Path lock = lockFile(root);
        if (!Files.isRegularFile(lock)) return List.of();
        return JSON.convertValue(new SafeDocumentLoader().load(lock).path("packages"), SET);
    }

    /** Earlier sets, newest first. */
    public List<List<ActivePackage>> history(Path root) throws IOException {
        JsonNode state = readState(root);
        return state == null ? List.of() : JSON.convertValue(state.path("history"), SETS);
    }

    /** Makes p part of the current set, replacing any entry of the same package; the old set joins the history. */
    public void activate(Path root, ActivePackage p) throws IOException {
        List<ActivePackage> before = active(root);
        List<ActivePackage> next = new ArrayList<>(before);
        next.removeIf(a -> a.packageId().equals(p.packageId()));
        next.add(p);
        List<List<ActivePackage>> history = new ArrayList<>(history(root));
        history.add(0, before);
        writeState(root, next, history);
    }

    /** The newest earlier set becomes current again, stamped with now and the reason. */
    public void rollback(Path root, String reason) throws IOException {
        List<List<ActivePackage>> history = new ArrayList<>(history(root));
        if (history.isEmpty()) throw new IOException("nothing to roll back to: no earlier activation");
        String now = Instant.now().toString();
        List<ActivePackage> restored = history.remove(0).stream()
                .map(a -> new ActivePackage(a.packageId(), a.packageVersion(), a.payloadDigest(), a.trust(), now,
                        reason))
                .toList();
        writeState(root, restored, history);
    }

    public static Path lockFile(Path root) {
        return root.resolve("rules.lock.json");
    }

    public static void writeLock(Path root, List<ActivePackage> packages, String configDigest) throws IOException {
        ObjectNode lock = JSON.createObjectNode();
        lock.put("lockFormatVersion", "1.0");
        lock.put("configDigest", configDigest);
        lock.set("packages", JSON.valueToTree(packages));
        write(lockFile(root), lock);
    }

    private Path stateFile(Path root) {
        String key = CanonicalJson.sha256Hex(
                root.toAbsolutePath().normalize().toString().getBytes(StandardCharsets.UTF_8));
        return home.projects().resolve(key).resolve("activation.json");
    }

    private JsonNode readState(Path root) {
        Path f = stateFile(root);
        return Files.isRegularFile(f) ? new SafeDocumentLoader().load(f) : null;
    }

    private void writeState(Path root, List<ActivePackage> active, List<List<ActivePackage>> history)
            throws IOException {
        ObjectNode state = JSON.createObjectNode();
        state.set("active", JSON.valueToTree(active));
        state.set("history", JSON.valueToTree(history));
        write(stateFile(root), state);
    }

    /** TrustStore's write: beside the target and renamed over it, so a reader never sees half a file. */
    private static void write(Path file, ObjectNode node) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        TrustStore.write(JSON, file, node);
    }
}
