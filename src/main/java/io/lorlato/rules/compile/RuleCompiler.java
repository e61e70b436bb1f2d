package io.lorlato.rules.compile;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.ValidationReport;
import io.lorlato.engine.project.ResolvedProject.RuleOverride;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.io.CanonicalJson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/** Turns rule documents into compiled rules against the detectors of one registry. */
public final class RuleCompiler {
  private final DetectorRegistry registry;

  public RuleCompiler(DetectorRegistry registry) {
    this.registry = registry;
  }

  /**
   * The compiled rule, or null after recording an error naming the file. A rule whose detector
   * the registry lacks also becomes a development request for that detector.
   */
  public CompiledRule compile(
      JsonNode doc,
      String packageId,
      String file,
      Map<String, RuleOverride> overrides,
      ValidationReport report) {
    boolean complete = true;
    for (String field : List.of("id", "version", "detector")) {
      if (doc.path(field).asText("").isBlank()) {
        report.error(ErrorCode.PACKAGE_INVALID, file, "/" + field, "rule has no " + field);
        complete = false;
      }
    }
    if (!complete) {
      return null;
    }
    String id = doc.path("id").asText();
    String detectorName = doc.path("detector").asText();
    Optional<DetectorRegistry.Detector> detector = registry.get(detectorName);
    if (detector.isEmpty()) {
      report.error(ErrorCode.PACKAGE_INVALID, file, "/detector",
          "rule " + id + " needs the detector '" + detectorName + "', which is not available");
      report.developmentRequests.add(new ValidationReport.DevelopmentRequest(id, detectorName));
      return null;
    }
    boolean enabled = doc.path("enabled").asBoolean(true);
    String severity = doc.path("severity").asText("WARNING");
    // Sorted, so the same parameters always print the same way in snapshot digests.
    Map<String, String> parameters = new TreeMap<>();
    doc.path("parameters").fields().forEachRemaining(e -> parameters.put(e.getKey(), e.getValue().asText()));
    RuleOverride o = overrides.get(id);
    if (o != null) {
      enabled = o.enabled() != null ? o.enabled() : enabled;
      severity = o.severity() != null ? o.severity() : severity;
      if (o.parameters() != null) {
        parameters.putAll(o.parameters());
      }
    }
    try {
      // A dry run on empty text surfaces parameters the detector cannot use, such as a bad pattern.
      detector.get().lines("", parameters);
    } catch (RuntimeException e) {
      report.error(ErrorCode.PACKAGE_INVALID, file, "/parameters", "rule " + id + ": " + e.getMessage());
      return null;
    }
    List<CompiledRule.TestCase> tests = new ArrayList<>();
    for (JsonNode t : doc.path("tests")) {
      tests.add(new CompiledRule.TestCase(
          t.path("id").asText(), t.path("input").asText(), t.path("expect").asInt()));
    }
    return new CompiledRule(
        id,
        doc.path("version").asText(),
        packageId,
        enabled,
        severity,
        parameters,
        new CompiledRule.Scope(texts(doc.path("scope").path("include")),
            texts(doc.path("scope").path("exclude"))),
        new CompiledRule.Definition(file, CanonicalJson.digest(doc)),
        detector.get(),
        List.copyOf(tests));
  }

  private static List<String> texts(JsonNode array) {
    List<String> out = new ArrayList<>();
    array.forEach(n -> out.add(n.asText()));
    return List.copyOf(out);
  }
}
