/*
 * Computes, writes, reads and checks the files.sha256 index that fixes a package's payload.
 * compute walks the package tree, refusing symbolic links, special files, executable suffixes and
 * oversized payloads, and hashes every other file except the three envelope files; render turns
 * that sorted map into index text and writeIndex stores it. payloadDigest hashes the index bytes
 * themselves, so it changes whenever a listed file or the listing changes. verify reads the index
 * back with readIndex and diffs it against a fresh compute.
 */
package io.lorlato.repository;

import io.lorlato.rules.io.CanonicalJson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The payload digest — the identity of a package, and the thing every envelope signs over.
 *
 * <p>{@code files.sha256} lists the digest of every file in the payload. This class owns that relationship in both
 * directions: writing the index and verifying the payload against it.</p>
 *
 * <p><b>Files outside the payload</b> — {@code files.sha256} itself, the detached approval, and the signature —
 * are deliberately excluded. The index cannot contain its own digest; the approval must not be in its own subject;
 * and a signature signs the content, never itself.</p>
 */
public final class PackageDigests {

    /** The digest index, relative to the package root, excluded from its own subject. */
    public static final String INDEX = "files.sha256";
    /** The detached approval record. Excluded: its own digest is inside what the signature signs. */
    public static final String APPROVAL = "approval.json";
    /** The detached signature. Excluded: it signs the content. */
    public static final String SIGNATURE = "manifest.sig";

    /**
     * Matched against slash-separated relative paths, so only these names at the package root are
     * skipped; a nested sub/approval.json is digested like any other file.
     */
    public static final Set<String> ENVELOPE = Set.of(INDEX, APPROVAL, SIGNATURE);

    private PackageDigests() {}

    /** Hard ceilings, checked while walking — a hostile payload is refused before it is fully read. */
    public record Limits(long maxBytes, int maxFiles) {
        public static Limits defaults() {
            // 50 × 1024 × 1024 = 52,428,800 bytes in total and at most 5000 payload files.
            return new Limits(50L * 1024 * 1024, 5000);
        }
    }

    /**
     * Digest every payload file. Symbolic links, special files, executable code, and payloads over the limits are
     * refused rather than followed: the payload digest must mean exactly "these bytes, and no others".
     *
     * @return path → hex SHA-256, sorted by path.
     */
    public static Map<String, String> compute(Path root, Limits limits) throws IOException {
        Map<String, String> out = new TreeMap<>();
        // Array holders let the anonymous visitor update the running total, since captured locals
        // must be effectively final.
        long[] total = {0};
        Path base = root.toAbsolutePath().normalize();
        Files.walkFileTree(base, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes a) throws IOException {
                if (Files.isSymbolicLink(dir))
                    throw new IOException("symbolic link in package: " + base.relativize(dir));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException {
                // Backslashes become slashes so Windows paths match the index format and the
                // ENVELOPE names.
                String rel = base.relativize(f).toString().replace('\\', '/');
                if (a.isSymbolicLink() || Files.isSymbolicLink(f))
                    throw new IOException("symbolic link in package: " + rel);
                if (!a.isRegularFile())
                    throw new IOException("unsupported file type in package: " + rel);
                // Envelope files are skipped before the executable and limit checks, so they count
                // toward neither size nor file count.
                if (ENVELOPE.contains(rel)) return FileVisitResult.CONTINUE;
                if (isExecutable(rel))
                    throw new IOException("rule packages must not contain executable code (" + rel
                            + "); Java extensions are installed separately with a security approval");
                total[0] += a.size();
                // The file count is checked before this file is added, so with the default 5000
                // the 5001st payload file is refused; the size is checked after adding, so a file
                // pushing the total past the ceiling is refused before it is read.
                if (total[0] > limits.maxBytes() || out.size() >= limits.maxFiles())
                    throw new IOException("package exceeds limits (" + limits.maxBytes() + " bytes, "
                            + limits.maxFiles() + " files)");
                // Stored as bare hex without the sha256: prefix, the form readIndex expects on
                // each line.
                out.put(rel, CanonicalJson.sha256Hex(Files.readAllBytes(f)));
                return FileVisitResult.CONTINUE;
            }
        });
        return out;
    }

    /** Rule packages carry data, never code; files with these suffixes are refused. */
    private static final List<String> EXECUTABLE_SUFFIXES = List.of(
            ".jar", ".class", ".war", ".ear", ".so", ".dylib", ".jnilib", ".dll", ".exe",
            ".sh", ".bat", ".cmd", ".ps1");

    static boolean isExecutable(String rel) {
        String lower = rel.toLowerCase(Locale.ROOT);
        // Matching is on the lowercased suffix, so RUN.SH or lib.Jar are refused too, while a name
        // like a.jar.txt is not.
        return EXECUTABLE_SUFFIXES.stream().anyMatch(lower::endsWith);
    }

    /** Render {@link #compute} in the index's on-disk format: {@code <hex>  <path>} (two spaces), LF after each line. */
    public static String render(Map<String, String> digests) {
        StringBuilder sb = new StringBuilder();
        // Lines follow the map's iteration order; compute returns a TreeMap, so the index is
        // sorted by path and identical payloads render identical text, e.g. "<64 hex>
        // rules/a.json\n".
        for (Map.Entry<String, String> e : digests.entrySet())
            sb.append(e.getValue()).append("  ").append(e.getKey()).append('\n');
        return sb.toString();
    }

    public static void writeIndex(Path root, Limits limits) throws IOException {
        // Written into the package root, where later compute runs skip it as an envelope file.
        Files.writeString(root.resolve(INDEX), render(compute(root, limits)), StandardCharsets.UTF_8);
    }

    /** Parse the index back for verification or installation. */
    public static Map<String, String> readIndex(Path root) throws IOException {
        Path f = root.resolve(INDEX);
        // NOFOLLOW_LINKS makes a symbolic link named files.sha256 count as no index.
        if (!Files.isRegularFile(f, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("package has no " + INDEX);
        Map<String, String> out = new TreeMap<>();
        for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
            if (line.isBlank()) continue;
            int sep = line.indexOf("  ");
            // The first double space must sit at index 64, right after exactly 64 lowercase hex
            // digits, so uppercase hex or a single space is rejected.
            if (sep != 64 || !line.substring(0, 64).matches("[0-9a-f]{64}"))
                throw new IOException("malformed line in " + INDEX + ": " + line);
            String path = line.substring(sep + 2);
            // Rejects absolute paths, backslashes and any .. segment so an entry cannot name a
            // file outside the package root; everything after the two spaces, including further
            // spaces, is the path.
            if (path.startsWith("/") || path.contains("\\") || path.equals("..") || path.startsWith("../")
                    || path.contains("/../"))
                throw new IOException("illegal path in " + INDEX + ": " + path);
            // A path listed twice keeps the digest from its last line.
            out.put(path, line.substring(0, 64));
        }
        return out;
    }

    /** The payload digest: the digest of the index itself, which transitively fixes everything it lists. */
    public static String payloadDigest(Path root) throws IOException {
        // Hashes raw bytes, so reordering lines or changing whitespace changes the identity even
        // with the same file digests; a missing index makes this throw.
        return "sha256:" + CanonicalJson.sha256Hex(Files.readAllBytes(root.resolve(INDEX)));
    }

    /**
     * Compare the payload on disk against its index. Returns human-readable problems; empty means the bytes are
     * exactly what was digested. Envelope files are never compared — they are outside the subject by definition.
     */
    public static List<String> verify(Path root, Limits limits) throws IOException {
        Map<String, String> declared = readIndex(root);
        // compute throws on links, executables or limit breaches instead of adding problems, so
        // those surface as an IOException from verify.
        Map<String, String> actual = compute(root, limits);
        List<String> problems = new ArrayList<>();
        for (Map.Entry<String, String> e : declared.entrySet()) {
            String a = actual.get(e.getKey());
            if (a == null) {
                problems.add("missing file " + e.getKey());
            } else if (!a.equals(e.getValue())) {
                problems.add("modified file " + e.getKey());
            }
        }
        // Files on disk that the index does not list are reported too, so an added file fails
        // verification just like a missing or modified one.
        for (String p : actual.keySet())
            if (!declared.containsKey(p)) problems.add("file not listed in " + INDEX + ": " + p);
        return problems;
    }

    /** Digest a single string in the package's canonical digest form. */
    public static String sha256(String text) {
        // Same sha256:-prefixed form as payloadDigest, over the UTF-8 bytes of the text.
        return "sha256:" + CanonicalJson.sha256Hex(text.getBytes(StandardCharsets.UTF_8));
    }
}
