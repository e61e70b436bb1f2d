/*
 * Manages the on-disk store of installed package versions under the user home. stage copies a
 * package into a fresh UUID-named staging directory, the caller verifies that copy, and install
 * moves it into packages/<id>/<version> and writes a <version>.install.json sidecar beside it. get
 * treats a version as installed only when both the directory and a parsable sidecar exist, and
 * list enumerates the store through get. An id@version is never replaced: reinstalling with the
 * same payload digest returns the existing record, and a different digest is refused.
 */
package io.lorlato.repository;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * The installed-package store under the user home's packages directory. Each version is a directory, immutable
 * once present: installing an already-installed id@version with a DIFFERENT payload digest is refused.
 *
 * <p>Packages are staged under {@code staging/} and committed with a single atomic directory move.</p>
 */
public final class PackageStore {

    private static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    /**
     * Supplies the staging and packages roots; the store holds no other state, so every query
     * reads the filesystem.
     */
    private final UserHome home;

    /** What the store remembers about one installed package (a sidecar next to the version directory). */
    public record Installed(String packageId, String packageVersion, Path dir, String payloadDigest, String trust,
            String installedAt, String source) {}

    public PackageStore(UserHome home) {
        this.home = home;
    }

    /**
     * Copy a package directory into a fresh staging directory, skipping {@code .git} and {@code .svn} directories
     * and refusing anything symbolic. The caller verifies the staged payload and then {@link #install installs} it.
     */
    public Path stage(Path source, PackageDigests.Limits limits) throws IOException {
        // A random name per call keeps repeated or concurrent stagings of the same source apart.
        Path staging = home.staging().resolve(UUID.randomUUID().toString());
        Files.createDirectories(staging);
        Path src = source.toAbsolutePath().normalize();
        long[] total = {0};
        int[] count = {0};
        SimpleFileVisitor<Path> copy = new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes a) throws IOException {
                if (Files.isSymbolicLink(dir))
                    throw new IOException("symbolic link in package source: " + src.relativize(dir));
                // A filesystem root has no file name, hence the empty-string fallback.
                String name = dir.getFileName() == null ? "" : dir.getFileName().toString();
                // The source root itself is never skipped, even if named .git; nested VCS
                // directories are left out entirely, so they are neither copied nor counted.
                if (!dir.equals(src) && (name.equals(".svn") || name.equals(".git")))
                    return FileVisitResult.SKIP_SUBTREE;
                // The relative path is turned into a String before resolving because src and
                // staging may belong to different file system providers.
                Files.createDirectories(staging.resolve(src.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException {
                if (Files.isSymbolicLink(f) || !a.isRegularFile())
                    throw new IOException("symbolic link or special file in package source: " + src.relativize(f));
                total[0] += a.size();
                // Count and size cover every copied file, envelope files included; the count is
                // incremented before comparing, so the default allows 5000 files and refuses the
                // 5001st.
                if (++count[0] > limits.maxFiles() || total[0] > limits.maxBytes())
                    throw new IOException("package exceeds limits");
                Files.copy(f, staging.resolve(src.relativize(f).toString()),
                        StandardCopyOption.COPY_ATTRIBUTES);
                return FileVisitResult.CONTINUE;
            }
        };
        try {
            Files.walkFileTree(src, copy);
        } catch (IOException e) {
            // The caller never learns the random path, so a refused or failed copy is removed here.
            deleteRecursively(staging);
            throw e;
        }
        return staging;
    }

    /**
     * Move a verified staging directory into its immutable version slot. Re-installing the SAME payload discards
     * the staging directory and returns the existing record; a DIFFERENT payload for an id@version is refused.
     */
    public Installed install(Path staged, PackageVerifier.Verification v, String source) throws IOException {
        Path versionDir = dir(v.manifest().packageId(), v.manifest().packageVersion());
        // Presence is decided through get, so a version directory without a readable sidecar
        // counts as not installed.
        Optional<Installed> existing = get(v.manifest().packageId(), v.manifest().packageVersion());
        if (existing.isPresent()) {
            // The staging copy is removed in both the same-digest and different-digest cases,
            // before the decision is made.
            deleteRecursively(staged);
            if (!existing.get().payloadDigest().equals(v.payloadDigest()))
                throw new IOException("package " + v.manifest().packageId() + "@" + v.manifest().packageVersion()
                        + " is already installed with different content; published versions are immutable");
            return existing.get();
        }
        Files.createDirectories(versionDir.getParent());
        // ATOMIC_MOVE moves the whole tree in one step or throws, e.g. when staging and packages
        // sit on different file stores, so no half-copied version directory appears.
        Files.move(staged, versionDir, StandardCopyOption.ATOMIC_MOVE);
        ObjectNode meta = JSON.createObjectNode();
        meta.put("packageId", v.manifest().packageId());
        meta.put("packageVersion", v.manifest().packageVersion());
        meta.put("payloadDigest", v.payloadDigest());
        meta.put("testReportDigest", v.testDigest());
        meta.put("trust", v.trust().name());
        meta.put("installedAt", Instant.now().toString());
        meta.put("source", source);
        // The sidecar lives beside the version directory, not inside it, so the installed payload
        // bytes stay exactly as verified; list only picks directories, so sidecars are skipped
        // there.
        Path metaFile = versionDir.resolveSibling(v.manifest().packageVersion() + ".install.json");
        // Written to a .tmp file and atomically renamed, so get sees either no sidecar or a
        // complete one; until the rename, get reports the version as absent.
        Path tmp = metaFile.resolveSibling(metaFile.getFileName() + ".tmp");
        JSON.writeValue(tmp.toFile(), meta);
        Files.move(tmp, metaFile, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        // Re-read through get so the returned record matches later lookups; orElseThrow fails if
        // the sidecar cannot be read back.
        return get(v.manifest().packageId(), v.manifest().packageVersion()).orElseThrow();
    }

    public Path dir(String packageId, String version) {
        // Ids are 2 to 64 characters starting with a lowercase letter, e.g. my-rules; versions are
        // 1 to 64 letters, digits, dots, plus signs or hyphens without .., e.g. 1.0.0+build.
        // Neither may hold a slash, so the path stays under the packages root; invalid input
        // throws IllegalArgumentException.
        if (!packageId.matches("[a-z][a-z0-9-]{1,63}") || !version.matches("[0-9A-Za-z.+-]{1,64}")
                || version.contains(".."))
            throw new IllegalArgumentException("invalid package coordinates");
        return home.packages().resolve(packageId).resolve(version);
    }

    public Optional<Installed> get(String packageId, String version) {
        Path d = dir(packageId, version);
        Path meta = d.resolveSibling(version + ".install.json");
        // NOFOLLOW_LINKS means a symbolic link in the version slot is not treated as an installed
        // version.
        if (!Files.isDirectory(d, LinkOption.NOFOLLOW_LINKS) || !Files.isRegularFile(meta)) return Optional.empty();
        try {
            JsonNode m = JSON.readTree(meta.toFile());
            // Missing sidecar fields become empty strings, except source, which becomes null; the
            // directory comes from the computed path, not the sidecar.
            return Optional.of(new Installed(packageId, version, d, m.path("payloadDigest").asText(),
                    m.path("trust").asText(), m.path("installedAt").asText(), m.path("source").asText(null)));
        } catch (IOException e) {
            // An unparsable sidecar makes the version look uninstalled rather than failing the
            // lookup.
            return Optional.empty();
        }
    }

    /** Every installed version, in deterministic order. */
    public List<Installed> list() {
        List<Installed> out = new ArrayList<>();
        if (!Files.isDirectory(home.packages())) return out;
        try (Stream<Path> ids = Files.list(home.packages())) {
            // Sorting both levels by Path gives a stable order; non-directory entries such as
            // sidecars are filtered out.
            for (Path id : ids.filter(Files::isDirectory).sorted().toList()) {
                try (Stream<Path> versions = Files.list(id)) {
                    for (Path v : versions.filter(Files::isDirectory).sorted().toList()) {
                        get(id.getFileName().toString(), v.getFileName().toString()).ifPresent(out::add);
                    }
                }
            }
        } catch (IOException ignored) {
            // unreadable store: list what we have
        }
        return out;
    }

    static void deleteRecursively(Path dir) throws IOException {
        // A missing path is a no-op, so cleanup can run on a staging directory that was already
        // moved away.
        if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) return;
        Files.walkFileTree(dir, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException {
                Files.delete(f);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException {
                // Directories are deleted only after their contents, since Files.delete refuses a
                // non-empty directory.
                Files.delete(d);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
