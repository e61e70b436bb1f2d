/*
 * Tests RepositoryRuleSource and RulePackageWatcher against a user home and a project in a
 * temporary directory. It checks that snapshots start with the builtin rule and apply overrides,
 * that a draft whose test passes joins and notifies listeners, and that a draft whose test fails
 * leaves the snapshot as it was. It also checks the status of an imported, activated package and
 * that the watcher fires after a change. A final test checks that a draft rebuilding next to the
 * package changes neither the snapshot nor the watcher.
 */
package io.lorlato.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.TestPackages;
import io.lorlato.api.ErrorCode;
import io.lorlato.api.RulesStatus;
import io.lorlato.engine.project.ResolvedProject;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.compile.CompiledRule;
import io.lorlato.rules.runtime.RuleSnapshot;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepositoryRuleSourceTest {
  /**
   * Expected first in every snapshot here, before any package rule.
   */
  private static final String BUILTIN_RULE = "no-print-stack-trace";

  @TempDir Path tmp;

  private final DetectorRegistry registry = new DetectorRegistry();

  /**
   * Every test uses project id p1 and config digest "config-1".
   */
  private ResolvedProject project(Map<String, ResolvedProject.RuleOverride> overrides) {
    return new ResolvedProject("p1", tmp.resolve("project"),
        new ResolvedProject.Rules(true, List.of(), false), overrides, "config-1");
  }

  /**
   * allowDrafts decides whether addDraftPackages has any effect on snapshots.
   */
  private RepositoryRuleSource source(boolean allowDrafts) {
    return new RepositoryRuleSource(registry, new UserHome(tmp.resolve("home")),
        new RepositoryPolicy(PackageDigests.Limits.defaults(), allowDrafts));
  }

  @Test
  void snapshotHoldsTheBuiltinRulesWithOverridesApplied() {
    // The override turns the builtin rule off, raises it to ERROR and replaces its pattern, and
    // all three are asserted below.
    RuleSnapshot s = source(false).snapshot(project(Map.of(BUILTIN_RULE,
        new ResolvedProject.RuleOverride(false, "ERROR", Map.of("pattern", "printStackTrace")))));
    CompiledRule rule = s.rules().get(0);
    assertEquals(BUILTIN_RULE, rule.id());
    assertEquals("lorlato-builtin", rule.packageId());
    assertFalse(rule.enabled());
    assertEquals("ERROR", rule.severity());
    assertEquals("printStackTrace", rule.parameters().get("pattern"));
  }

  @Test
  void passingDraftJoinsAndFailingDraftIsRejected() throws Exception {
    RepositoryRuleSource source = source(true);
    ResolvedProject project = project(Map.of());
    // A first snapshot is taken before the listener is added, so the only change it records comes
    // from the draft.
    source.snapshot(project);
    List<RepositoryRuleSource.Change> changes = new ArrayList<>();
    source.addListener(changes::add);
    // Pattern "exit" on input "exit\n" gives one finding, matching the test's expect of 1.
    Path draft = TestPackages.write(tmp.resolve("draft"), "demo-rules", "1.0.0", "no-exit", "exit", "exit\n", 1);
    source.addDraftPackages(List.of(draft));

    RuleSnapshot withDraft = source.snapshot(project);
    assertEquals(List.of(BUILTIN_RULE, "no-exit"), withDraft.rules().stream().map(CompiledRule::id).toList());
    // Exactly one change, naming only the draft's rule.
    assertEquals(List.of(List.of("no-exit")), changes.stream().map(c -> c.affectedRuleIds()).toList());

    // With no match the draft's test now finds 0 instead of 1, so the draft is rejected and the
    // earlier digest stays.
    Files.writeString(draft.resolve("tests/input.txt"), "nothing to find");
    assertEquals(withDraft.digest(), source.snapshot(project).digest());
    RulesStatus.UpdateStatus update = source.lastUpdate("p1");
    assertEquals("REJECTED", update.state);
    assertEquals(ErrorCode.TEST_FAILED, update.code);
  }

  @Test
  void statusListsActivePackagesInstalledHistoryAndRules() throws Exception {
    UserHome home = new UserHome(tmp.resolve("home"));
    RuleRepository repo = new RuleRepository(home, registry,
        new RepositoryPolicy(PackageDigests.Limits.defaults(), false));
    Path pkg = TestPackages.sign(TestPackages.write(tmp.resolve("pkg"), "demo-rules", "1.0.0", "no-exit",
        "exit", "exit\n", 1), TestPackages.publisher(home));
    assertTrue(repo.importPackage(pkg, false, "test").ok());
    ResolvedProject project = project(Map.of());
    assertTrue(repo.activate(project, "demo-rules", "1.0.0", "test").ok);

    RulesStatus status = repo.ruleSource().status(project);
    assertEquals(List.of("lorlato-builtin:BUILTIN:1", "demo-rules:SIGNED:1"), status.active.stream()
        .map(i -> i.packageId + ":" + i.trust + ":" + i.ruleCount).toList());
    assertEquals(List.of("demo-rules"), status.history.stream().map(i -> i.packageId).toList());
    assertEquals(List.of(BUILTIN_RULE, "no-exit"), status.rules.stream().map(r -> r.id).toList());
  }

  @Test
  void watcherCallsBackOnceAChangeHasSettled() throws Exception {
    Path pkg = TestPackages.write(tmp.resolve("pkg"), "demo-rules", "1.0.0", "no-exit", "exit", "exit\n", 1);
    CountDownLatch changed = new CountDownLatch(1);
    // The watcher is closed by try-with-resources so its thread does not outlive the test.
    try (RulePackageWatcher watcher = new RulePackageWatcher(50)) {
      watcher.watch("p1", List.of(pkg), changed::countDown);
      // Any new file in the package is enough to trigger the callback.
      Files.writeString(pkg.resolve("rules/second.json"), "{}");
      assertTrue(changed.await(10, TimeUnit.SECONDS));
    }
  }

  @Test
  void rebuildingADraftStopsNeitherTheSnapshotNorTheWatcher() throws Exception {
    RepositoryRuleSource source = source(true);
    ResolvedProject project = project(Map.of());
    Path draft = TestPackages.write(tmp.resolve("draft"), "demo-rules", "1.0.0", "no-exit", "exit", "exit\n", 1);
    source.addDraftPackages(List.of(draft));
    AtomicInteger calls = new AtomicInteger();
    try (RulePackageWatcher watcher = new RulePackageWatcher(50)) {
      watcher.watch("p1", List.of(draft), calls::incrementAndGet);
      // For a second a build directory comes and goes, so walks meet subdirectories that vanish.
      Thread rebuild = new Thread(() -> {
        try {
          for (long end = System.nanoTime() + 1_000_000_000L; System.nanoTime() < end; ) {
            for (int i = 0; i < 20; i++) {
              Files.createDirectories(draft.resolve("build/d" + i));
              Files.writeString(draft.resolve("build/d" + i + "/r.json"), "{}");
            }
            PackageStore.deleteRecursively(draft.resolve("build"));
          }
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      });
      rebuild.start();
      // Snapshots are taken for as long as the rebuild runs, and each must still hold exactly the
      // builtin rule and no-exit.
      while (rebuild.isAlive()) {
        assertEquals(List.of(BUILTIN_RULE, "no-exit"),
            source.snapshot(project).rules().stream().map(CompiledRule::id).toList());
      }
      int before = calls.get();
      Files.writeString(draft.resolve("notes.txt"), "rebuilt");
      // Waits up to 200 × 50 ms, that is 10 s, for a callback after the rebuild ends, which proves
      // the watcher survived the vanishing directories.
      for (int i = 0; i < 200 && calls.get() == before; i++) {
        Thread.sleep(50);
      }
      assertTrue(calls.get() > before);
    }
  }
}
