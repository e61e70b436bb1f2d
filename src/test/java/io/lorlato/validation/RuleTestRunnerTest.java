/*
 * Runs rule packages through the test runner and checks the resulting reports. The first test
 * writes one regex rule that counts lines containing "exit". With an expected count of 2 the
 * package passes; with 3 it fails with a TEST_FAILED issue and a message giving both counts. The
 * second test adds an ast-detector rule and a regex rule whose pattern does not compile. It also
 * points the original rule's test input outside the package. Each problem shows up as an issue on
 * its rule file, and the ast rule is also listed as a development request.
 */
package io.lorlato.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.TestPackages;
import io.lorlato.api.ErrorCode;
import io.lorlato.api.RuleTestReport;
import io.lorlato.api.ValidationReport;
import io.lorlato.rules.catalog.DetectorRegistry;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuleTestRunnerTest {
  @TempDir Path tmp;

  private final RuleTestRunner runner = new RuleTestRunner(new DetectorRegistry());

  @Test
  void passingAndFailingCases() throws Exception {
    // Two matches on line 2 count once; the match on line 4 makes the second.
    String input = "ok\nexit exit\nok\nexit\n";
    ValidationReport pass = runner.runPackage(
        TestPackages.write(tmp.resolve("a"), "demo-rules", "1.0.0", "no-exit", "exit", input, 2));
    assertTrue(pass.ok);
    assertTrue(pass.testReports.get(0).passed);

    ValidationReport fail = runner.runPackage(
        TestPackages.write(tmp.resolve("b"), "demo-rules", "1.0.0", "no-exit", "exit", input, 3));
    assertFalse(fail.ok);
    assertEquals(ErrorCode.TEST_FAILED, fail.issues.get(0).code());
    RuleTestReport.Case c = fail.testReports.get(0).cases.get(0);
    assertEquals(RuleTestReport.Status.FAILED, c.status);
    assertEquals("expected 3 findings, found 2", c.message);
  }

  @Test
  void unusableRulesAndInputsAreErrors() throws Exception {
    Path pkg = TestPackages.write(tmp.resolve("a"), "demo-rules", "1.0.0", "no-exit", "exit", "exit", 1);
    Files.writeString(pkg.resolve("rules/ast.json"),
        "{\"id\": \"no-goto\", \"version\": \"1\", \"detector\": \"ast\"}");
    Files.writeString(pkg.resolve("rules/bad.json"),
        "{\"id\": \"bad\", \"version\": \"1\", \"detector\": \"regex\", \"parameters\": {\"pattern\": \"(\"}}");
    // The rule's input path is rewritten so that it climbs out of the package directory.
    Files.writeString(pkg.resolve("rules/no-exit.json"), Files.readString(pkg.resolve("rules/no-exit.json"))
        .replace("tests/input.txt", "../outside.txt"));
    // The outside file exists, so the error must come from its location and not from a missing
    // file.
    Files.writeString(tmp.resolve("outside.txt"), "exit");

    ValidationReport r = runner.runPackage(pkg);
    // One issue for each rule file: the ast rule, the pattern "(" with no closing bracket, and the
    // escaping input.
    assertEquals(List.of("rules/ast.json", "rules/bad.json", "rules/no-exit.json"),
        r.issues.stream().map(ValidationReport.Issue::file).toList());
    assertEquals(List.of(new ValidationReport.DevelopmentRequest("no-goto", "ast")), r.developmentRequests);
    // The escaping input makes the case fail with this message.
    assertEquals("input ../outside.txt lies outside the package",
        r.testReports.get(0).cases.get(0).message);
  }
}
