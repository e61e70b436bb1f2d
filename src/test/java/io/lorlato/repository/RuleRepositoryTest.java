/*
 * Tests RuleRepository from verification to lock. It covers verify on unsigned and signed
 * packages, one install per content, refusal of revoked payloads, activation and an edited
 * install, rollback, and a lock file read by a second home. setUp trusts a fresh publisher key for
 * each test, and signed() indexes and signs a demo-rules package at the given version with it.
 * Packages are checked through the rule source's snapshot, reduced to id@version by active().
 */
package io.lorlato.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.TestPackages;
import io.lorlato.api.ErrorCode;
import io.lorlato.api.ValidationReport;
import io.lorlato.engine.project.ResolvedProject;
import io.lorlato.rules.catalog.DetectorRegistry;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuleRepositoryTest {
  /**
   * Drafts are not allowed, so only imported and activated packages reach a snapshot.
   */
  private static final RepositoryPolicy POLICY =
      new RepositoryPolicy(PackageDigests.Limits.defaults(), false);

  @TempDir Path tmp;

  private final DetectorRegistry registry = new DetectorRegistry();
  private UserHome home;
  private KeyPair keys;
  private RuleRepository repo;
  private ResolvedProject project;

  @BeforeEach
  void setUp() throws Exception {
    home = new UserHome(tmp.resolve("home"));
    keys = TestPackages.publisher(home);
    repo = new RuleRepository(home, registry, POLICY);
    project = project("p1");
  }

  private ResolvedProject project(String id) {
    // The Rules value here starts with false, and the snapshot's first rule is then no-exit, not
    // the builtin.
    return new ResolvedProject(id, tmp.resolve(id),
        new ResolvedProject.Rules(false, List.of(), false), Map.of(), "config-1");
  }

  /**
   * Indexed but unsigned, so verify finds no trusted signature.
   */
  private Path unsigned(String version, String input) throws IOException {
    Path p = TestPackages.write(tmp.resolve("src-" + version), "demo-rules", version, "no-exit",
        "exit", input, 1);
    PackageDigests.writeIndex(p, POLICY.limits());
    return p;
  }

  private Path signed(String version) throws Exception {
    return TestPackages.sign(unsigned(version, "exit"), keys);
  }

  private List<String> active(ResolvedProject p) {
    return repo.ruleSource().snapshot(p).packages().stream()
        .map(r -> r.packageId + "@" + r.packageVersion).toList();
  }

  @Test
  void verifyRefusesUnsignedPackagesAndChangesNothing() throws Exception {
    // Verify only checks the package, and the store stays empty afterwards.
    PackageVerifier.Verification untrusted = repo.verify(unsigned("1.0.0", "exit"), false);
    assertFalse(untrusted.ok());
    assertEquals(ErrorCode.PACKAGE_UNTRUSTED, untrusted.report().issues.get(0).code());
    PackageVerifier.Verification v = repo.verify(signed("2.0.0"), false);
    assertTrue(v.ok(), v.report().issues::toString);
    assertEquals(PackageVerifier.Trust.SIGNED, v.trust());
    assertEquals(List.of(), repo.store().list());
  }

  @Test
  void importIsOncePerContentAndRefusesRevokedPayloads() throws Exception {
    Path pkg = signed("1.0.0");
    PackageStore.Installed first = repo.importPackage(pkg, false, "test").installed();
    assertEquals(List.of(first), repo.store().list());
    assertEquals(PackageDigests.payloadDigest(pkg), first.payloadDigest());
    assertEquals("SIGNED", first.trust());
    // Importing the same content again returns the same installed entry and adds no second copy.
    assertEquals(first, repo.importPackage(pkg, false, "test").installed());

    // Same id and version with new content, even when validly re-signed, makes the import throw.
    Files.writeString(pkg.resolve("tests/input.txt"), "exit again");
    TestPackages.sign(pkg, keys);
    assertThrows(IOException.class, () -> repo.importPackage(pkg, false, "test"));

    Path next = signed("2.0.0");
    // Revoking the payload digest before import makes verification fail with PACKAGE_REVOKED.
    TrustStore.revoke(home.trust(), PackageDigests.payloadDigest(next), "test");
    RuleRepository.ImportResult refused = repo.importPackage(next, false, "test");
    assertFalse(refused.ok());
    assertEquals(ErrorCode.PACKAGE_REVOKED, refused.verification().report().issues.get(0).code());
  }

  @Test
  void activationBringsTheRulesAndRefusesAnEditedInstall() throws Exception {
    repo.importPackage(signed("1.0.0"), false, "test");
    assertTrue(repo.activate(project, "demo-rules", "1.0.0", "test").ok);
    assertEquals("no-exit", repo.ruleSource().snapshot(project).rules().get(0).id());

    // Edits the installed copy. Activation for another project then reports PACKAGE_INVALID
    // instead of trusting the changed files.
    Files.writeString(repo.store().get("demo-rules", "1.0.0").orElseThrow().dir()
        .resolve("tests/input.txt"), "edited");
    ValidationReport r = repo.activate(project("p2"), "demo-rules", "1.0.0", "test");
    assertEquals(ErrorCode.PACKAGE_INVALID, r.issues.get(0).code());
  }

  @Test
  void rollbackRestoresThePreviousSet() throws Exception {
    repo.importPackage(signed("1.0.0"), false, "test");
    repo.importPackage(signed("2.0.0"), false, "test");
    repo.activate(project, "demo-rules", "1.0.0", "first");
    repo.activate(project, "demo-rules", "2.0.0", "second");
    assertEquals(List.of("demo-rules@2.0.0"), active(project));
    // Rollback returns to the set active before the last activation.
    assertTrue(repo.rollback(project, "undo").ok);
    assertEquals(List.of("demo-rules@1.0.0"), active(project));
    // A project with no activation history has nothing to roll back to, so rollback throws.
    assertThrows(IOException.class, () -> repo.rollback(project("fresh"), "undo"));
  }

  @Test
  void lockListsTheActiveSetForAnotherHome() throws Exception {
    repo.importPackage(signed("1.0.0"), false, "test");
    repo.activate(project, "demo-rules", "1.0.0", "test");
    repo.lock(project);
    assertTrue(Files.readString(ProjectActivation.lockFile(project.root())).contains("\"demo-rules\""));

    // A second home that has nothing installed reads the project's lock file and reports the
    // locked package as NOT_FOUND.
    RepositoryRuleSource elsewhere =
        new RepositoryRuleSource(registry, new UserHome(tmp.resolve("other-home")), POLICY);
    ValidationReport.Issue issue = elsewhere.refresh(project, "review").report().issues.get(0);
    assertEquals(ErrorCode.NOT_FOUND, issue.code());
    assertTrue(issue.message().startsWith("demo-rules@1.0.0 is active/locked but not installed"));
  }
}
