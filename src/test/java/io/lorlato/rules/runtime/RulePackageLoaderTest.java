/*
 * Loads three packages that all define rule r1: pkg-a 1.0.0, pkg-b 1.0.0 and pkg-a 2.0.0. It then
 * builds one snapshot from them. The later pkg-a takes the place of the earlier one. The trust map
 * supplies pkg-a's trust level and, under the "#digest" key, its manifest digest. Rule r1 stays
 * with pkg-a, so pkg-b's copy is reported as a conflict.
 */
package io.lorlato.rules.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.lorlato.TestPackages;
import io.lorlato.api.ValidationReport;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.compile.RuleCompiler;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulePackageLoaderTest {
  @TempDir Path tmp;

  @Test
  void laterPackageReplacesItsIdAndARuleIdStaysWithItsFirstPackage() throws Exception {
    RulePackageLoader loader = new RulePackageLoader(new RuleCompiler(new DetectorRegistry()));
    RulePackageLoader.LoadedPackage installed = loader.load(
        TestPackages.write(tmp.resolve("a1"), "pkg-a", "1.0.0", "r1", "x", "x", 1), Map.of());
    RulePackageLoader.LoadedPackage other = loader.load(
        TestPackages.write(tmp.resolve("b"), "pkg-b", "1.0.0", "r1", "y", "y", 1), Map.of());
    RulePackageLoader.LoadedPackage draft = loader.load(
        TestPackages.write(tmp.resolve("a2"), "pkg-a", "2.0.0", "r1", "z", "z", 1), Map.of());

    ValidationReport conflicts = new ValidationReport();
    // Tracing the list: pkg-a 2.0.0 takes the slot of pkg-a 1.0.0, and pkg-b has no map entries,
    // so both of its fields print as null.
    RuleSnapshot s = RulePackageLoader.snapshot(List.of(installed, other, draft),
        Map.of("pkg-a", "LOCAL_DRAFT", "pkg-a#digest", "sha256:a2"), "config", conflicts);
    assertEquals(List.of("pkg-a@2.0.0:LOCAL_DRAFT:sha256:a2", "pkg-b@1.0.0:null:null"), s.packages().stream()
        .map(p -> p.packageId + "@" + p.packageVersion + ":" + p.trust + ":" + p.manifestDigest).toList());
    // Only one rule survives, and its pattern "z" shows that r1 came from pkg-a 2.0.0.
    assertEquals(List.of("z"), s.rules().stream().map(r -> r.parameters().get("pattern")).toList());
    // The single issue is pkg-b's duplicate r1.
    assertEquals(1, conflicts.issues.size());
  }
}
