package io.lorlato.rules.compile;

import io.lorlato.api.RulesStatus;
import io.lorlato.rules.catalog.DetectorRegistry;

import java.util.List;
import java.util.Map;

/** A rule of a package, with the project's overrides applied and its detector resolved. */
public record CompiledRule(
    String id,
    String version,
    String packageId,
    boolean enabled,
    String severity,
    Map<String, String> parameters,
    Scope scope,
    Definition definition,
    DetectorRegistry.Detector detector,
    List<TestCase> tests) {

  public record Scope(List<String> includeGlobs, List<String> excludeGlobs) {}

  /** Where the rule came from, and the canonical digest of its document as written. */
  public record Definition(String file, String contentDigest) {}

  /** An input inside the package and the number of findings the rule must report on it. */
  public record TestCase(String id, String input, int expect) {}

  /** The 1-based lines of the text this rule reports. */
  public List<Integer> find(String text) {
    return detector.lines(text, parameters);
  }

  public RulesStatus.RuleInfo toInfo() {
    RulesStatus.RuleInfo info = new RulesStatus.RuleInfo();
    info.id = id;
    info.version = version;
    info.packageId = packageId;
    info.enabled = enabled;
    info.severity = severity;
    return info;
  }
}
