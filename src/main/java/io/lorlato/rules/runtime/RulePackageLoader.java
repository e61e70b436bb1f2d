package io.lorlato.rules.runtime;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.ValidationReport;
import io.lorlato.engine.project.ResolvedProject.RuleOverride;
import io.lorlato.rules.compile.CompiledRule;
import io.lorlato.rules.compile.RuleCompiler;
import io.lorlato.rules.io.CanonicalJson;
import io.lorlato.rules.io.DocumentException;
import io.lorlato.rules.io.SafeDocumentLoader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Reads a rule package directory (manifest.json and every rules/*.json) and merges loaded
 * packages into a snapshot. Loading never throws: every problem lands in the package's report.
 */
public final class RulePackageLoader {
  /** A package as read; manifest is null when missing or invalid, and then there are no rules. */
  public record LoadedPackage(
      PackageManifest manifest, List<CompiledRule> rules, ValidationReport report) {}

  /**
   * Called once per rule file, and it is handed the package's report, so any issue it raises lands
   * beside the loader's own.
   */
  private final RuleCompiler compiler;

  public RulePackageLoader(RuleCompiler compiler) {
    this.compiler = compiler;
  }

  /**
   * Each call makes its own report and document loader, so two loads share nothing but the
   * compiler.
   */
  public LoadedPackage load(Path dir, Map<String, RuleOverride> overrides) {
    ValidationReport report = new ValidationReport();
    SafeDocumentLoader docs = new SafeDocumentLoader();
    PackageManifest manifest;
    try {
      // A missing or unparsable manifest surfaces as DocumentException and ends the load in the
      // catch below.
      JsonNode m = docs.load(dir.resolve("manifest.json"));
      // asText("") turns an absent field into "", so a missing version fails startsWith("1."). For
      // example "1.0" passes, while "2.0" or "1" fails.
      if (!m.path("packageFormatVersion").asText("").startsWith("1.")
          || m.path("packageId").asText("").isBlank()
          || m.path("packageVersion").asText("").isBlank()) {
        report.error(ErrorCode.PACKAGE_INVALID, "manifest.json", null,
            "manifest.json needs packageFormatVersion 1.x, packageId and packageVersion");
        return new LoadedPackage(null, List.of(), report);
      }
      manifest = new PackageManifest(m.path("packageId").asText(), m.path("packageVersion").asText());
    } catch (DocumentException e) {
      report.error(ErrorCode.PACKAGE_INVALID, "manifest.json", null, e.getMessage());
      return new LoadedPackage(null, List.of(), report);
    }
    // Reached only with a valid manifest, because every rule is compiled under
    // manifest.packageId().
    List<CompiledRule> rules = new ArrayList<>();
    Path rulesDir = dir.resolve("rules");
    // A package without a rules directory loads with zero rules and no issue.
    if (Files.isDirectory(rulesDir)) {
      try (Stream<Path> files = Files.list(rulesDir)) {
        // Files.list reads one level only, so subdirectories and files not ending in .json are
        // never compiled.
        for (Path f : files
            .filter(f -> Files.isRegularFile(f) && f.getFileName().toString().endsWith(".json"))
            .sorted(Comparator.comparing(f -> f.getFileName().toString()))
            .toList()) {
          // This package-relative name is the location given to every issue raised for this file.
          String file = "rules/" + f.getFileName();
          try {
            CompiledRule rule =
                compiler.compile(docs.load(f), manifest.packageId(), file, overrides, report);
            // A null rule is left out. Any reason for it is up to the compiler, which holds the
            // same report.
            if (rule != null) {
              rules.add(rule);
            }
          } catch (DocumentException e) {
            // A broken file costs only its own rule, and the loop goes on with the next file.
            report.error(ErrorCode.PACKAGE_INVALID, file, null, e.getMessage());
          }
        }
      } catch (IOException e) {
        // Rules compiled before the listing failed are kept.
        report.error(ErrorCode.PACKAGE_INVALID, "rules", null, "rules cannot be listed: " + e.getMessage());
      }
    }
    // The package's ok flag covers the compiler's issues too, because they share this report.
    report.ok = !report.hasErrors();
    return new LoadedPackage(manifest, List.copyOf(rules), report);
  }

  /**
   * Merges packages in order: a later package with the same id replaces the earlier one, and a
   * rule id already taken by another package is an error in conflicts while the first rule stays.
   * Trust levels come from trust.get(id), manifest digests from trust.get(id + "#digest").
   */
  public static RuleSnapshot snapshot(
      List<LoadedPackage> packages,
      Map<String, String> trust,
      String configDigest,
      ValidationReport conflicts) {
    // LinkedHashMap keeps a key's first position but takes the latest value. For example [A 1.0,
    // B, A 2.0] merges to the order A, B, with A at 2.0.
    Map<String, LoadedPackage> byId = new LinkedHashMap<>();
    for (LoadedPackage p : packages) {
      // Packages whose load failed at the manifest carry no rules and are left out without a
      // further issue.
      if (p.manifest() != null) {
        byId.put(p.manifest().packageId(), p);
      }
    }
    List<CompiledRule> rules = new ArrayList<>();
    List<ReviewResult.PackageRef> refs = new ArrayList<>();
    // Maps each rule id to the package id that first supplied it.
    Map<String, String> ruleOwner = new HashMap<>();
    // String.valueOf turns a null config digest into the text "null", which StringBuilder's
    // constructor would refuse.
    StringBuilder sig = new StringBuilder(String.valueOf(configDigest)).append('\n');
    for (LoadedPackage p : byId.values()) {
      ReviewResult.PackageRef ref = new ReviewResult.PackageRef();
      ref.packageId = p.manifest().packageId();
      ref.packageVersion = p.manifest().packageVersion();
      // Missing trust entries stay null in the ref and appear as "null" in the digest text.
      ref.trust = trust.get(ref.packageId);
      ref.manifestDigest = trust.get(ref.packageId + "#digest");
      refs.add(ref);
      // The package line is added even when all of its rules lose a conflict, so trust or version
      // changes still move the digest.
      sig.append("package ").append(ref.packageId).append('@').append(ref.packageVersion)
          .append(' ').append(ref.trust).append(' ').append(ref.manifestDigest).append('\n');
      for (CompiledRule r : p.rules()) {
        // putIfAbsent returns the earlier owner, or null when this id is new. For example, if A
        // then B both define r1, owner is "A" and B's r1 is reported and skipped.
        String owner = ruleOwner.putIfAbsent(r.id(), ref.packageId);
        if (owner != null) {
          // The conflict goes to the caller's report, not to the package's own report.
          conflicts.error(ErrorCode.INVALID_CONFIGURATION, r.definition().file(), null,
              "rule " + r.id() + " of package " + ref.packageId + " is already defined by package "
                  + owner + "; the first definition stays");
          continue;
        }
        rules.add(r);
        // Enabled, severity, parameters, scope and content digest are all in the rule line, so
        // changing any of them changes the snapshot digest.
        sig.append("rule ").append(r.id()).append(' ').append(r.version()).append(' ')
            .append(r.enabled()).append(' ').append(r.severity()).append(' ')
            .append(r.parameters()).append(' ').append(r.scope()).append(' ')
            .append(r.definition().contentDigest()).append('\n');
      }
    }
    // The same inputs in the same order give the same digest.
    String digest =
        "sha256:" + CanonicalJson.sha256Hex(sig.toString().getBytes(StandardCharsets.UTF_8));
    return new RuleSnapshot(digest, List.copyOf(rules), List.copyOf(refs));
  }
}
