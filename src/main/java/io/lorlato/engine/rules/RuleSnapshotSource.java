package io.lorlato.engine.rules;

import io.lorlato.engine.project.ResolvedProject;
import io.lorlato.rules.runtime.RuleSnapshot;

/** Supplies the rules a review of a project runs with. */
public interface RuleSnapshotSource {
  RuleSnapshot snapshot(ResolvedProject project);
}
