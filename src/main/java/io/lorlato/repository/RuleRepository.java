/*
 * Manages rule packages in the user's home store: verifying and importing package directories
 * through a staging copy, and activating, rolling back and locking a project's active set.
 * Verification and import both copy the directory into staging, add a digest index for local
 * drafts that lack one, and run PackageVerifier against the current trust store; verify always
 * discards the copy, while import hands it to the store only on success. activate, rollback and
 * lock change the project's activation or lock files and then call refresh on the shared
 * RepositoryRuleSource, so the project's cached snapshot is rebuilt from the new state.
 */
package io.lorlato.repository;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.ValidationReport;
import io.lorlato.engine.project.ResolvedProject;
import io.lorlato.rules.catalog.DetectorRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

/**
 * Import, verification, activation and rollback of rule packages: packages
 * are only read, verified and installed here; they take effect only through a
 * project-local activation.
 */
public final class RuleRepository {
  private final UserHome home;
  private final DetectorRegistry registry;
  private final RepositoryPolicy policy;
  private final PackageStore store;
  private final ProjectActivation activation;
  private final RepositoryRuleSource source;

  public RuleRepository(UserHome home, DetectorRegistry registry, RepositoryPolicy policy) {
    // The default rule source is built from the same registry, home and policy, so both objects
    // read one store directory.
    this(home, registry, policy, new RepositoryRuleSource(registry, home, policy));
  }

  public RuleRepository(
      UserHome home, DetectorRegistry registry, RepositoryPolicy policy, RepositoryRuleSource source) {
    this.home = home;
    this.registry = registry;
    this.policy = policy;
    this.store = new PackageStore(home);
    this.activation = new ProjectActivation(home);
    this.source = source;
  }

  public RepositoryRuleSource ruleSource() {
    return source;
  }

  public PackageStore store() {
    return store;
  }

  public ProjectActivation activation() {
    return activation;
  }

  public UserHome home() {
    return home;
  }

  /** Verifies a package (local path) without changing repository state. */
  public PackageVerifier.Verification verify(Path dir, boolean localDraft) throws IOException {
    // The staged copy is what gets verified; the finally block deletes it, so verification leaves
    // the store unchanged.
    Path staged = store.stage(dir, policy.limits());
    try {
      ensureIndexForDraft(staged, localDraft);
      return new PackageVerifier(registry, policy, TrustStore.load(home.trust()))
          .verify(staged, localDraft);
    } finally {
      PackageStore.deleteRecursively(staged);
    }
  }

  /** Imports a package after verification; nothing is activated. */
  public ImportResult importPackage(Path dir, boolean localDraft, String source) throws IOException {
    Path staged = store.stage(dir, policy.limits());
    boolean moved = false;
    try {
      ensureIndexForDraft(staged, localDraft);
      PackageVerifier.Verification v = new PackageVerifier(registry, policy,
              TrustStore.load(home.trust()))
          .verify(staged, localDraft);
      if (!v.ok()) {
        return new ImportResult(false, v, null);
      }
      PackageStore.Installed installed = store.install(staged, v, source);
      // From here the store owns the staged directory; before this point a failed verification or
      // a throwing install leaves moved false and the copy is deleted.
      moved = true; // ownership of staged moved to the store
      return new ImportResult(true, v, installed);
    } finally {
      if (!moved) {
        PackageStore.deleteRecursively(staged);
      }
    }
  }

  private void ensureIndexForDraft(Path staged, boolean localDraft) throws IOException {
    // A local draft without a digest index gets one written into the staged copy only, never into
    // the source directory.
    if (localDraft && !Files.exists(staged.resolve(PackageDigests.INDEX))) {
      PackageDigests.writeIndex(staged, policy.limits());
    }
  }

  /** Activates an installed package for the project. */
  public ValidationReport activate(
      ResolvedProject project, String packageId, String version, String reason) throws IOException {
    ValidationReport report = new ValidationReport();
    // Three checks run in order: installed, not revoked, unmodified on disk. The first failure
    // returns an error report and nothing is activated.
    Optional<PackageStore.Installed> installed = store.get(packageId, version);
    if (installed.isEmpty()) {
      return report.error(ErrorCode.NOT_FOUND, packageId, null,
          packageId + "@" + version + " is not installed");
    }
    if (TrustStore.load(home.trust()).isRevoked(installed.get().payloadDigest())) {
      return report.error(
          ErrorCode.PACKAGE_REVOKED, packageId, null, "revoked packages cannot be activated");
    }
    List<String> tamper = PackageDigests.verify(installed.get().dir(), policy.limits());
    if (!tamper.isEmpty()) {
      return report.error(
          ErrorCode.PACKAGE_INVALID, packageId, null, "installed package was modified: " + tamper);
    }
    activation.activate(
        project.root(),
        new ProjectActivation.ActivePackage(
            packageId,
            version,
            installed.get().payloadDigest(),
            installed.get().trust(),
            Instant.now().toString(),
            reason));
    // Refreshing right after the activation write makes the new package part of the project's
    // snapshot before this returns.
    source.refresh(project, "activate " + packageId + "@" + version);
    report.ok = true;
    report.stage = ValidationReport.Stage.ACTIVATED;
    return report;
  }

  /** Rolls the active set back to the previous activation. */
  public ValidationReport rollback(ResolvedProject project, String reason) throws IOException {
    ValidationReport report = new ValidationReport();
    // The first history entry is the set being rolled back to; when any of its packages is
    // revoked, nothing changes. With empty history there is nothing to check and the rollback is
    // attempted anyway.
    for (ProjectActivation.ActivePackage p : activation.history(project.root()).stream()
        .findFirst()
        .orElse(List.of())) {
      if (TrustStore.load(home.trust()).isRevoked(p.payloadDigest())) {
        return report.error(ErrorCode.PACKAGE_REVOKED, p.packageId(), null,
            "rollback target " + p.packageId() + "@" + p.packageVersion() + " has been revoked");
      }
    }
    activation.rollback(project.root(), reason);
    source.refresh(project, "rollback");
    report.ok = true;
    report.stage = ValidationReport.Stage.ACTIVATED;
    return report;
  }

  /** Writes the lock file for the current active set. */
  public void lock(ResolvedProject project) throws IOException {
    // The lock records each active package with the config digest; its file hash is part of the
    // source's state key, so the refresh below rebuilds.
    ProjectActivation.writeLock(
        project.root(), activation.active(project.root()), project.configDigest());
    source.refresh(project, "lock");
  }

  /** The outcome of an import. */
  public record ImportResult(
      boolean ok, PackageVerifier.Verification verification, PackageStore.Installed installed) {}
}
