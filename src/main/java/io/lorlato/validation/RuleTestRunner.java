package io.lorlato.validation;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.RuleTestReport;
import io.lorlato.api.ValidationReport;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.compile.CompiledRule;
import io.lorlato.rules.compile.RuleCompiler;
import io.lorlato.rules.io.CanonicalJson;
import io.lorlato.rules.runtime.RulePackageLoader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/** Runs the tests that a package's rules carry, each on its input file inside the package. */
public final class RuleTestRunner {
  private final DetectorRegistry registry;

  public RuleTestRunner(DetectorRegistry registry) {
    this.registry = registry;
  }

  /** Loads the package without overrides and runs every test of every rule. */
  public ValidationReport runPackage(Path dir) {
    return run(dir, new RulePackageLoader(new RuleCompiler(registry)).load(dir, Map.of()));
  }

  /**
   * Runs the tests of a package already loaded from dir; its load issues belong to the result. One
   * RuleTestReport per rule; each failing case is a TEST_FAILED error, and ok means no errors.
   */
  public static ValidationReport run(Path dir, RulePackageLoader.LoadedPackage loaded) {
    ValidationReport report = new ValidationReport();
    report.issues.addAll(loaded.report().issues);
    report.developmentRequests.addAll(loaded.report().developmentRequests);
    Path base = dir.toAbsolutePath().normalize();
    for (CompiledRule rule : loaded.rules()) {
      RuleTestReport tr = new RuleTestReport();
      tr.ruleId = rule.id();
      tr.ruleVersion = rule.version();
      for (CompiledRule.TestCase t : rule.tests()) {
        RuleTestReport.Case c = new RuleTestReport.Case();
        c.id = t.id();
        c.message = runCase(base, rule, t, tr.inputDigests);
        c.status = c.message == null ? RuleTestReport.Status.PASSED : RuleTestReport.Status.FAILED;
        if (c.message != null) {
          report.error(ErrorCode.TEST_FAILED, rule.definition().file(), null,
              "rule " + rule.id() + ", test " + t.id() + ": " + c.message);
        }
        tr.cases.add(c);
      }
      tr.passed = tr.cases.stream().allMatch(c -> c.status == RuleTestReport.Status.PASSED);
      report.testReports.add(tr);
    }
    report.ok = !report.hasErrors();
    return report;
  }

  /** Null when the case passes, else why it failed. */
  private static String runCase(
      Path base, CompiledRule rule, CompiledRule.TestCase t, Map<String, String> inputDigests) {
    Path input = base.resolve(t.input()).normalize();
    if (!input.startsWith(base)) {
      return "input " + t.input() + " lies outside the package";
    }
    byte[] data;
    try {
      data = Files.readAllBytes(input);
    } catch (IOException e) {
      return "input " + t.input() + " cannot be read";
    }
    inputDigests.put(t.input(), "sha256:" + CanonicalJson.sha256Hex(data));
    int found = rule.find(new String(data, StandardCharsets.UTF_8)).size();
    return found == t.expect() ? null : "expected " + t.expect() + " findings, found " + found;
  }
}
