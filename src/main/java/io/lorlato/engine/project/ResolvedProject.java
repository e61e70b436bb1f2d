package io.lorlato.engine.project;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * A project as the caller resolved it from its configuration: where it lives, which rule sources
 * it uses, its per-rule overrides and a digest of the configuration they came from.
 */
public record ResolvedProject(
    String projectId,
    Path root,
    Rules rules,
    Map<String, RuleOverride> overrides,
    String configDigest) {

  /** Whether the builtin baseline is used, and the project's draft packages. */
  public record Rules(boolean builtin, List<Path> localPackages, boolean allowLocalDrafts) {}

  /** Non-null parts replace the rule's own; parameters are merged over the rule's. */
  public record RuleOverride(Boolean enabled, String severity, Map<String, String> parameters) {}
}
