/*
 * Builds and caches one compiled rule snapshot per project by layering the builtin package, the
 * project's activated installed packages and draft package directories into a single loader
 * snapshot. refresh does all the work: it hashes every input into a key, returns the cached State
 * when that key is unchanged, and otherwise reloads everything and stores a new State holding the
 * snapshot, the report and the update outcome. snapshot and status both go through refresh, while
 * lastReport and lastUpdate only read the cached State. When a rebuild changes the signature of
 * any rule, each registered listener receives a Change naming the affected rule ids.
 */
package io.lorlato.repository;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.RulesStatus;
import io.lorlato.api.ValidationReport;
import io.lorlato.engine.project.ResolvedProject;
import io.lorlato.engine.rules.BuiltinRules;
import io.lorlato.engine.rules.RuleSnapshotSource;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.compile.CompiledRule;
import io.lorlato.rules.compile.RuleCompiler;
import io.lorlato.rules.io.CanonicalJson;
import io.lorlato.rules.runtime.RulePackageLoader;
import io.lorlato.rules.runtime.RuleSnapshot;
import io.lorlato.validation.RuleTestRunner;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Assembles the rule snapshot of a project: the builtin baseline, the active
 * packages of the project (verified), configured draft packages, and any
 * draft packages supplied at run time. Draft packages must pass their tests
 * before they can change the rule set; a rejected change keeps the previous
 * snapshot in force.
 */
public final class RepositoryRuleSource implements RuleSnapshotSource {
  private final DetectorRegistry registry;
  private final UserHome home;
  private final RepositoryPolicy policy;
  private final PackageStore store;
  private final ProjectActivation activation;
  private final Path builtin;
  /**
   * Copy-on-write so that addDraftPackages can append while refresh and stateKey iterate the list;
   * paths are only ever added, never removed.
   */
  private final List<Path> extraDrafts = new CopyOnWriteArrayList<>();
  /**
   * Keyed by project id, so each project keeps exactly one State, replaced whole on every rebuild.
   */
  private final Map<String, State> states = new ConcurrentHashMap<>();
  private final List<Consumer<Change>> listeners = new CopyOnWriteArrayList<>();

  public RepositoryRuleSource(DetectorRegistry registry, UserHome home, RepositoryPolicy policy) {
    // When no builtin directory is located this passes null, and refresh then skips the baseline
    // step and stateKey leaves out the builtin entry.
    this(registry, home, policy, BuiltinRules.locate().orElse(null));
  }

  public RepositoryRuleSource(
      DetectorRegistry registry, UserHome home, RepositoryPolicy policy, Path builtin) {
    this.registry = registry;
    this.home = home;
    this.policy = policy;
    this.store = new PackageStore(home);
    this.activation = new ProjectActivation(home);
    this.builtin = builtin;
  }

  public void addDraftPackages(List<Path> dirs) {
    extraDrafts.addAll(dirs);
  }

  public void addListener(Consumer<Change> listener) {
    listeners.add(listener);
  }

  @Override
  public RuleSnapshot snapshot(ResolvedProject project) {
    // Going through refresh means repeated reviews reuse the cached snapshot until some input
    // changes its key.
    return refresh(project, "review").snapshot();
  }

  /** The last report of the given project, or null. */
  public ValidationReport lastReport(String projectId) {
    // Returns null for a project that has never been refreshed; it never triggers a rebuild
    // itself.
    State s = states.get(projectId);
    return s == null ? null : s.report();
  }

  public RulesStatus.UpdateStatus lastUpdate(String projectId) {
    State s = states.get(projectId);
    return s == null ? null : s.update();
  }

  /** Recompiles only when something relevant has changed. */
  public synchronized State refresh(ResolvedProject project, String reason) {
    // The key hashes the config digest, active set, lock file, revocation file time and draft
    // directory contents, so an equal key returns the cached State, including its old report,
    // without recompiling anything.
    String key = stateKey(project);
    State current = states.get(project.projectId());
    if (current != null && current.key().equals(key)) {
      return current;
    }
    ValidationReport report = new ValidationReport();
    List<RulePackageLoader.LoadedPackage> loaded = new ArrayList<>();
    Map<String, String> trust = new LinkedHashMap<>();
    // A fresh loader per rebuild, so no compiled state carries over from an earlier refresh.
    RulePackageLoader loader = new RulePackageLoader(new RuleCompiler(registry));
    boolean draftRejected = false;

    // 1. The builtin baseline.
    if (project.rules().builtin() && builtin != null) {
      RulePackageLoader.LoadedPackage b = loader.load(builtin, project.overrides());
      // The baseline is recorded with trust level BUILTIN and the fixed digest string "builtin",
      // since it has no installed payload digest.
      add(loaded, trust, b, "BUILTIN", "builtin", report);
    }
    // 2. Active repository packages, re-verified against the lock.
    try {
      // Each active package must pass four checks in this order: installed, digest matches the
      // lock, files untampered, not revoked. A failure records an error and skips only that
      // package; the others still load.
      for (ProjectActivation.ActivePackage a : activation.active(project.root())) {
        Optional<PackageStore.Installed> installed = store.get(a.packageId(), a.packageVersion());
        if (installed.isEmpty()) {
          report.error(ErrorCode.NOT_FOUND, "rules.lock.json", null,
              a.packageId() + "@" + a.packageVersion()
                  + " is active/locked but not installed; run 'lorlato rules sync'"
                  + " or import it");
          continue;
        }
        // An empty locked digest skips this comparison, so an activation without a recorded digest
        // is still accepted at this step.
        if (!installed.get().payloadDigest().equals(a.payloadDigest())
            && !a.payloadDigest().isEmpty()) {
          report.error(ErrorCode.PACKAGE_INVALID, "rules.lock.json", null,
              a.packageId() + "@" + a.packageVersion()
                  + ": installed digest differs from the locked digest");
          continue;
        }
        List<String> tamper = PackageDigests.verify(installed.get().dir(), policy.limits());
        if (!tamper.isEmpty()) {
          report.error(
              ErrorCode.PACKAGE_INVALID, a.packageId(), null, "installed package was modified: "
                  + tamper);
          continue;
        }
        if (TrustStore.load(home.trust()).isRevoked(installed.get().payloadDigest())) {
          report.error(ErrorCode.PACKAGE_REVOKED, a.packageId(), null,
              a.packageId() + "@" + a.packageVersion() + " has been revoked");
          continue;
        }
        add(
            loaded,
            trust,
            loader.load(installed.get().dir(), project.overrides()),
            installed.get().trust(),
            installed.get().payloadDigest(),
            report);
      }
    } catch (IOException e) {
      // An IOException here ends the loop early; packages already added stay in the snapshot and
      // the report gains a configuration error.
      report.error(ErrorCode.INVALID_CONFIGURATION, "rules", null, e.getMessage());
    }
    // 3. Draft packages of the project configuration.
    List<Path> drafts = new ArrayList<>();
    if (!project.rules().localPackages().isEmpty()) {
      // Drafts from project.yaml need both the project flag and user policy; when refused they
      // produce only a warning, so the report can still be ok.
      if (project.rules().allowLocalDrafts() && policy.allowLocalDrafts()) {
        drafts.addAll(project.rules().localPackages());
      } else {
        report.warning(
            ErrorCode.PACKAGE_UNTRUSTED,
            "project.yaml",
            "/rules/localPackages",
            "local draft packages are configured but not allowed by project or user policy");
      }
    }
    // 4. Drafts handed in at run time.
    if (!extraDrafts.isEmpty()) {
      // Run-time drafts need only user policy, but a refusal is an error and makes the update
      // PARTIAL.
      if (policy.allowLocalDrafts()) {
        drafts.addAll(extraDrafts);
      } else {
        report.error(
            ErrorCode.PACKAGE_UNTRUSTED, "policy", null, "local draft packages are forbidden by policy");
      }
    }
    for (Path dir : drafts) {
      // A draft must validate itself (and pass its embedded tests) before it
      // is allowed to change the rule set; a failure rejects the change.
      ValidationReport tests = new RuleTestRunner(registry).runPackage(dir);
      // A failing draft is left out of loaded; its issues and test reports are merged so the
      // caller sees why, and draftRejected decides the outcome below.
      if (!tests.ok) {
        draftRejected = true;
        report.issues.addAll(tests.issues);
        report.testReports.addAll(tests.testReports);
        continue;
      }
      // Drafts are trusted as LOCAL_DRAFT and identified by their content digest, because they
      // have no installed payload digest.
      add(loaded, trust, loader.load(dir, project.overrides()), "LOCAL_DRAFT",
          directoryDigest(dir), report);
    }
    ValidationReport conflicts = new ValidationReport();
    RuleSnapshot candidate =
        RulePackageLoader.snapshot(loaded, trust, project.configDigest(), conflicts);
    report.issues.addAll(conflicts.issues);
    report.ok = !report.hasErrors();

    RulesStatus.UpdateStatus update = new RulesStatus.UpdateStatus();
    update.at = Instant.now().toString();
    // This branch needs a previous State: on a first refresh a failing draft is simply left out
    // and the candidate is used. The kept State carries the new key, so the same failing input is
    // not retested until something else changes.
    if (current != null && draftRejected) {
      // Rejected change: the previous (last-known-good) snapshot stays.
      update.state = "REJECTED";
      update.message = "rule update rejected; the previous rules stay active";
      update.code = ErrorCode.TEST_FAILED;
      update.report = report;
      State kept = new State(key, current.snapshot(), report, update);
      states.put(project.projectId(), kept);
      return kept;
    }
    // PARTIAL means the candidate still replaces the old snapshot, only with errors in the report.
    update.state = report.ok ? "SUCCEEDED" : "PARTIAL";
    update.message = report.ok ? "rules loaded (" + reason + ")" : "rules loaded with errors; see report";
    update.report = report;
    State next = new State(key, candidate, report, update);
    states.put(project.projectId(), next);
    // Listeners fire only when a previous snapshot exists, its digest differs and at least one
    // rule signature changed. They run on the calling thread while the refresh lock is held.
    if (current != null && !current.snapshot().digest().equals(candidate.digest())) {
      List<String> affected = affected(current.snapshot(), candidate);
      if (!affected.isEmpty()) {
        Change change = new Change(
            project.projectId(), current.snapshot().digest(), candidate.digest(), affected, reason);
        listeners.forEach(l -> l.accept(change));
      }
    }
    return next;
  }

  private static void add(
      List<RulePackageLoader.LoadedPackage> loaded,
      Map<String, String> trust,
      RulePackageLoader.LoadedPackage p,
      String level,
      String digest,
      ValidationReport report) {
    // Loader issues and development requests are merged even for packages that loaded with errors.
    report.issues.addAll(p.report().issues);
    report.developmentRequests.addAll(p.report().developmentRequests);
    // A package without a manifest is still added to loaded but gets no trust or digest entry.
    if (p.manifest() != null) {
      trust.put(p.manifest().packageId(), level);
      trust.put(p.manifest().packageId() + "#digest", digest);
    }
    loaded.add(p);
  }

  /** Rule ids whose compiled definition or settings differ between two snapshots. */
  static List<String> affected(RuleSnapshot before, RuleSnapshot after) {
    // Example: before {a, b="v1"} and after {b="v2", c} give ids in order a, b, c; a is missing
    // after, b's signature differs and c is new, so all three are returned. Identical signatures
    // give an empty list even when the snapshot digests differ.
    Map<String, String> a = signatureById(before);
    Map<String, String> b = signatureById(after);
    Set<String> ids = new LinkedHashSet<>();
    ids.addAll(a.keySet());
    ids.addAll(b.keySet());
    List<String> out = new ArrayList<>();
    for (String id : ids) {
      if (!Objects.equals(a.get(id), b.get(id))) {
        out.add(id);
      }
    }
    return out;
  }

  private static Map<String, String> signatureById(RuleSnapshot s) {
    Map<String, String> m = new LinkedHashMap<>();
    for (CompiledRule r : s.rules()) {
      // Signature example: version 2, enabled, severity ERROR and so on yields
      // "2|true|ERROR|{...}|[include][exclude]|<digest>". The include and exclude globs are joined
      // with no separator between them.
      m.put(
          r.id(),
          r.version()
              + "|"
              + r.enabled()
              + "|"
              + r.severity()
              + "|"
              + r.parameters()
              + "|"
              + r.scope().includeGlobs()
              + r.scope().excludeGlobs()
              + "|"
              + r.definition().contentDigest());
    }
    return m;
  }

  private String stateKey(ResolvedProject project) {
    StringBuilder sb = new StringBuilder(project.configDigest()).append('\n');
    try {
      sb.append("active=").append(activation.active(project.root())).append('\n');
      Path lock = ProjectActivation.lockFile(project.root());
      if (Files.isRegularFile(lock)) {
        sb.append("lock=").append(CanonicalJson.sha256Hex(Files.readAllBytes(lock))).append('\n');
      }
      // Only the modification time of the revocation file enters the key, so any rewrite of it
      // forces a rebuild.
      Path revoked = home.trust().resolve(TrustStore.REVOKED);
      if (Files.isRegularFile(revoked)) {
        sb.append("revoked=").append(Files.getLastModifiedTime(revoked)).append('\n');
      }
    } catch (IOException e) {
      // The failure message becomes part of the key, so a rebuild happens when the error appears,
      // clears or changes.
      sb.append("error=").append(e.getMessage());
    }
    if (builtin != null) {
      sb.append("builtin=").append(builtin).append('\n');
    }
    for (Path d : project.rules().localPackages()) {
      sb.append(d).append('=').append(directoryDigest(d)).append('\n');
    }
    for (Path d : extraDrafts) {
      sb.append(d).append('=').append(directoryDigest(d)).append('\n');
    }
    return CanonicalJson.sha256Hex(sb.toString().getBytes(StandardCharsets.UTF_8));
  }

  static String directoryDigest(Path dir) {
    // A missing directory yields "missing" rather than failing, so it still produces a stable key
    // and a trust digest.
    if (!Files.isDirectory(dir)) {
      return "missing";
    }
    StringBuilder sb = new StringBuilder();
    try (Stream<Path> s = Files.walk(dir)) {
      // Sorted full paths give a fixed order; each line is the relative path plus the file's
      // SHA-256, e.g. "a.yaml:<hex>\nrules/b.yaml:<hex>\n", and those lines are hashed again
      // below.
      for (Path f : s.filter(Files::isRegularFile).sorted().toList()) {
        sb.append(dir.relativize(f))
            .append(':')
            .append(CanonicalJson.sha256Hex(Files.readAllBytes(f)))
            .append('\n');
      }
    } catch (IOException | UncheckedIOException e) {
      // The walk reports a directory that vanishes under it, mid-rebuild, unchecked.
      return "unreadable";
    }
    return "sha256:"
        + CanonicalJson.sha256Hex(sb.toString().getBytes(StandardCharsets.UTF_8));
  }

  /** Active and installed packages plus the last update outcome. */
  public RulesStatus status(ResolvedProject project) {
    // Status also refreshes, so it reports the snapshot as it would be reviewed now.
    State s = refresh(project, "status");
    RulesStatus st = new RulesStatus();
    st.projectId = project.projectId();
    st.snapshotDigest = s.snapshot().digest();
    st.lastUpdate = s.update();
    for (ReviewResult.PackageRef p : s.snapshot().packages()) {
      RulesStatus.PackageInfo info = new RulesStatus.PackageInfo();
      info.packageId = p.packageId;
      info.packageVersion = p.packageVersion;
      info.manifestDigest = p.manifestDigest;
      info.trust = p.trust;
      // Counts the snapshot's rules whose package id matches this package.
      info.ruleCount = (int) s.snapshot().rules().stream()
          .filter(r -> r.packageId().equals(p.packageId))
          .count();
      st.active.add(info);
    }
    // History lists every package in the store, whichever project it belongs to, with its install
    // time and location.
    for (PackageStore.Installed i : store.list()) {
      RulesStatus.PackageInfo info = new RulesStatus.PackageInfo();
      info.packageId = i.packageId();
      info.packageVersion = i.packageVersion();
      info.manifestDigest = i.payloadDigest();
      info.trust = i.trust();
      info.installedAt = i.installedAt();
      info.location = i.dir().toString();
      st.history.add(info);
    }
    for (CompiledRule r : s.snapshot().rules()) {
      st.rules.add(r.toInfo());
    }
    return st;
  }

  /** The evaluated input and the outcome of the last rule update. */
  public record State(
      String key, RuleSnapshot snapshot, ValidationReport report, RulesStatus.UpdateStatus update) {}

  /** What actually changed between two snapshots. */
  public record Change(
      String projectId,
      String previousDigest,
      String newDigest,
      List<String> affectedRuleIds,
      String reason) {}
}
