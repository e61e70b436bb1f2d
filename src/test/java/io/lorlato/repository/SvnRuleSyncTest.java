/*
 * Tests an SVN-backed rule sync from start to finish. A signed package and a channel file are
 * imported into a local repository made with svnadmin, and the repository is then synced into a
 * fresh user home. The channel lists two entries at the same path: one has the package's real
 * digest and one claims another digest, so the first sync installs one and rejects the other. It
 * also copies the channel's revocation into the trust store. A second sync finds the package
 * already present, and a channel name that climbs out of the channels directory is refused.
 */
package io.lorlato.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.TestPackages;
import io.lorlato.api.CancelToken;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.scm.svn.SvnClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Syncs from a throw-away repository made with svnadmin and reached by a file:// URL. */
class SvnRuleSyncTest {
  @TempDir Path tmp;

  /**
   * Stdout and stderr are merged, and all output is read before waiting so a full pipe cannot
   * stall the child process; on a nonzero exit the output becomes the failure message.
   */
  private static void run(String... command) throws Exception {
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor(), out);
  }

  @Test
  void syncInstallsListedPackagesAndAppliesRevocations() throws Exception {
    UserHome home = new UserHome(tmp.resolve("home"));
    Path pkg = TestPackages.sign(TestPackages.write(tmp.resolve("pkg"), "demo-rules", "1.0.0",
        "no-exit", "exit", "exit", 1), TestPackages.publisher(home));
    String digest = PackageDigests.payloadDigest(pkg);
    run("svnadmin", "create", tmp.resolve("repo").toString());
    String url = tmp.resolve("repo").toUri().toString().replaceFirst("^file:/+", "file:///");
    run("svn", "import", "--non-interactive", "-m", "package", pkg.toString(), url + "/packages/demo-rules/1.0.0");
    Path channels = Files.createDirectories(tmp.resolve("channels"));
    // The 1.0.1 entry reuses the 1.0.0 path but declares "sha256:other", so its declared digest
    // cannot match what is stored there.
    Files.writeString(channels.resolve("stable.json"), "{\"channelFormatVersion\": \"1.0\", "
        + "\"revokedPayloadDigests\": [\"sha256:leaked\"], \"packages\": ["
        + "{\"packageId\": \"demo-rules\", \"packageVersion\": \"1.0.0\", \"path\": \"packages/demo-rules/1.0.0\","
        + " \"revision\": \"1\", \"payloadDigest\": \"" + digest + "\"},"
        + "{\"packageId\": \"demo-rules\", \"packageVersion\": \"1.0.1\", \"path\": \"packages/demo-rules/1.0.0\","
        + " \"revision\": \"1\", \"payloadDigest\": \"sha256:other\"}]}");
    run("svn", "import", "--non-interactive", "-m", "channel", channels.toString(), url + "/channels");

    RuleRepository repo = new RuleRepository(home, new DetectorRegistry(),
        new RepositoryPolicy(PackageDigests.Limits.defaults(), false));
    SvnRuleSync sync = new SvnRuleSync(new SvnClient(), repo);
    SvnRuleSync.Result first = sync.sync(url, "stable", null, new CancelToken());
    // The package import made revision 1 and the channel import made revision 2, so the channel is
    // read at revision 2.
    assertEquals("2", first.channelRevision());
    assertEquals(List.of("INSTALLED", "REJECTED"),
        first.packages().stream().map(SvnRuleSync.PackageOutcome::state).toList());
    assertEquals(digest, repo.store().get("demo-rules", "1.0.0").orElseThrow().payloadDigest());
    assertTrue(TrustStore.load(home.trust()).isRevoked("sha256:leaked"));

    // Syncing again at HEAD finds 1.0.0 already in the store.
    assertEquals("PRESENT", sync.sync(url, "stable", "HEAD", new CancelToken()).packages().get(0).state());
    assertThrows(IllegalArgumentException.class,
        () -> sync.sync(url, "../stable", null, new CancelToken()));
  }
}
