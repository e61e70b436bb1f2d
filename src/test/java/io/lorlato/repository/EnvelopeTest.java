/*
 * Tests the publishing steps on a one-rule package written by TestPackages. They cover the
 * files.sha256 index, the approval tied to package, version, payload and test digest, the Ed25519
 * signature checked against a trust store, revocations written by concurrent threads, and where
 * the user home points. Each test works in its own temporary directory, and pkg() indexes the
 * package before the test changes it.
 */
package io.lorlato.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.TestPackages;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The publisher's side: index, approval, signature, trust store and the user home. */
class EnvelopeTest {
    /**
     * The same default limits are used to write and to verify, so an index written here passes its
     * own verify.
     */
    private static final PackageDigests.Limits LIMITS = PackageDigests.Limits.defaults();

    @TempDir
    Path tmp;

    /**
     * A package with rule no-exit whose one test expects one finding, indexed before it is
     * returned.
     */
    private Path pkg() throws IOException {
        Path p = TestPackages.write(tmp.resolve("pkg"), "demo-rules", "1.0.0", "no-exit", "exit", "exit\n", 1);
        PackageDigests.writeIndex(p, LIMITS);
        return p;
    }

    @Test
    void indexFixesThePayload() throws Exception {
        Path p = pkg();
        assertTrue(PackageDigests.payloadDigest(p).matches("sha256:[0-9a-f]{64}"));
        assertEquals(List.of(), PackageDigests.verify(p, LIMITS));
        // Three kinds of drift at once: a changed file, a deleted file and a new file, each of
        // which verify reports as one line.
        Files.writeString(p.resolve("tests/input.txt"), "changed");
        Files.delete(p.resolve("manifest.json"));
        Files.writeString(p.resolve("tests/extra.txt"), "new");
        assertEquals(List.of("missing file manifest.json", "modified file tests/input.txt",
                "file not listed in files.sha256: tests/extra.txt"), PackageDigests.verify(p, LIMITS));
        // Unlike tests/extra.txt, an unlisted run.sh makes verify throw instead of being listed.
        Files.writeString(p.resolve("run.sh"), "echo");
        assertThrows(IOException.class, () -> PackageDigests.verify(p, LIMITS));
    }

    @Test
    void approvalHoldsOnlyForTheApprovedContentAndTests() throws Exception {
        Path p = pkg();
        String payload = PackageDigests.payloadDigest(p);
        // The approval records "sha256:tests" as the test-report digest, and the next checks vary
        // one input at a time.
        Envelope.approve(p, "demo-rules", "1.0.0", "ann", "sha256:tests", null);
        assertTrue(Envelope.checkApproval(p, "demo-rules", "1.0.0", payload, "sha256:tests").valid());
        assertEquals("approval belongs to another package or version",
                Envelope.checkApproval(p, "demo-rules", "2.0.0", payload, "sha256:tests").problem());
        assertEquals("test results differ from the approved test report",
                Envelope.checkApproval(p, "demo-rules", "1.0.0", payload, "sha256:other").problem());
        Files.writeString(p.resolve("tests/input.txt"), "changed");
        // Re-indexing after the edit gives a new payload digest, which no longer matches the one
        // that was approved.
        PackageDigests.writeIndex(p, LIMITS);
        assertEquals("package content changed after approval (payload digest mismatch)", Envelope.checkApproval(
                p, "demo-rules", "1.0.0", PackageDigests.payloadDigest(p), "sha256:tests").problem());
    }

    @Test
    void signatureNeedsATrustedPublisherAndTheSignedApproval() throws Exception {
        Path p = pkg();
        UserHome home = new UserHome(tmp.resolve("home"));
        KeyPair keys = TestPackages.publisher(home);
        Envelope.sign(p, "pub", keys.getPrivate());
        Envelope.SignatureCheck ok = Envelope.checkSignature(p, TrustStore.load(home.trust()));
        assertTrue(ok.valid(), ok.problem());
        // An empty trust directory has no key "pub", so the same signature fails.
        assertEquals("signing key pub is not a trusted publisher",
                Envelope.checkSignature(p, TrustStore.load(tmp.resolve("empty"))).problem());
        // Trusting the same key again with only REVIEWER makes it no longer count as a publisher.
        TrustStore.trust(home.trust(), "pub", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()),
                "test", List.of("REVIEWER"));
        assertFalse(Envelope.checkSignature(p, TrustStore.load(home.trust())).valid());

        // Signs again with a new key trusted as PUBLISHER under "pub". Approving after that
        // changes what was signed, so the check reports a digest mismatch.
        Envelope.sign(p, "pub", TestPackages.publisher(home).getPrivate());
        Envelope.approve(p, "demo-rules", "1.0.0", "ann", null, null);
        assertEquals("signed digests do not match the package (content or approval changed)",
                Envelope.checkSignature(p, TrustStore.load(home.trust())).problem());
    }

    @Test
    void trustStoreKeepsKeysAndRevocations() throws Exception {
        Path dir = tmp.resolve("trust");
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        TrustStore.trust(dir, "k1", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), "ann",
                List.of("PUBLISHER"));
        // Revocations are keyed by payload digest, so "sha256:good" stays unrevoked.
        TrustStore.revoke(dir, "sha256:bad", "leaked");
        TrustStore store = TrustStore.load(dir);
        assertEquals(keys.getPublic(), store.key("k1").orElseThrow().key());
        assertTrue(store.key("k1").orElseThrow().canPublish());
        assertTrue(store.isRevoked("sha256:bad"));
        assertFalse(store.isRevoked("sha256:good"));
        // Only Ed25519 keys are accepted, and an RSA key makes trust throw.
        String rsa = Base64.getEncoder().encodeToString(
                KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
        assertThrows(IOException.class, () -> TrustStore.trust(dir, "k2", rsa, "bob", List.of("PUBLISHER")));
    }

    @Test
    void concurrentRevocationsAreAllKept() throws Exception {
        Path dir = tmp.resolve("trust");
        // Four threads each write 25 distinct revocations, and all 100 must survive in the store.
        List<Callable<Void>> writers = IntStream.range(0, 4).<Callable<Void>>mapToObj(t -> () -> {
            for (int i = 0; i < 25; i++) {
                TrustStore.revoke(dir, "sha256:" + t + "-" + i, "leaked");
            }
            return null;
        }).toList();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            for (Future<Void> w : pool.invokeAll(writers)) {
                w.get();
            }
        } finally {
            pool.shutdown();
        }
        TrustStore store = TrustStore.load(dir);
        // n / 25 and n % 25 map n back to thread and index. For example n = 37 gives
        // "sha256:1-12".
        assertEquals(100, IntStream.range(0, 100).filter(n -> store.isRevoked("sha256:" + n / 25 + "-" + n % 25)).count());
    }

    @Test
    void userHomeFollowsTheSystemProperty() {
        // Cleared in finally so other tests do not see this home.
        System.setProperty("lorlato.userHome", tmp.toString());
        try {
            assertEquals(tmp.resolve("packages"), UserHome.defaultHome().packages());
        } finally {
            System.clearProperty("lorlato.userHome");
        }
    }
}
