/*
 * Walks one rule package from publisher to user and stops with an IllegalStateException at the
 * first step that is refused. The publisher half writes the package index, runs the package's
 * tests, records an approval tied to the digest of those test reports, trusts a new Ed25519 public
 * key under the name quickstart, and signs. The user half imports the package through a
 * RuleRepository, activates it for the project, and prints the project's rule status as indented
 * JSON.
 */
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.lorlato.api.ValidationReport;
import io.lorlato.engine.project.ResolvedProject;
import io.lorlato.repository.Envelope;
import io.lorlato.repository.PackageDigests;
import io.lorlato.repository.RepositoryPolicy;
import io.lorlato.repository.RuleRepository;
import io.lorlato.repository.TrustStore;
import io.lorlato.repository.UserHome;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.compile.RuleCompiler;
import io.lorlato.rules.runtime.PackageManifest;
import io.lorlato.rules.runtime.RulePackageLoader;
import io.lorlato.validation.RuleTestRunner;

import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * What a publisher and then a user do with a rule package: index, test, approve, sign with a
 * freshly trusted key, import, activate for a project, and show the project's rules.
 * Usage: QuickStart <rule-package-dir> <project-dir>
 */
public class QuickStart {
  public static void main(String[] args) throws Exception {
    Path pkg = Path.of(args[0]);
    Path projectDir = Path.of(args[1]);
    UserHome home = UserHome.defaultHome();
    DetectorRegistry registry = new DetectorRegistry();
    // The false forbids unsigned local draft packages, so the import below must earn trust from
    // the signature or the approval.
    RepositoryPolicy policy = new RepositoryPolicy(PackageDigests.Limits.defaults(), false);

    // Publisher: index, test, approve, trust a key, sign.
    PackageDigests.writeIndex(pkg, policy.limits());
    ValidationReport tests = new RuleTestRunner(registry).runPackage(pkg);
    if (!tests.ok) {
      throw new IllegalStateException("package tests fail: " + tests.issues);
    }
    PackageManifest m =
        new RulePackageLoader(new RuleCompiler(registry)).load(pkg, Map.of()).manifest();
    // The approval carries the digest of this run's test reports, so it has to come after the
    // tests.
    Envelope.approve(pkg, m.packageId(), m.packageVersion(), System.getProperty("user.name"),
        Envelope.testReportDigest(tests.testReports), "approved by QuickStart");
    // A fresh key pair is made on each run, and only its public half is trusted. getEncoded gives
    // the X.509 form that Signatures.decodePublic reads back from Base64.
    KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    TrustStore.trust(home.trust(), "quickstart",
        Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), "QuickStart",
        List.of("PUBLISHER"));
    Envelope.sign(pkg, "quickstart", keys.getPrivate());

    // User: import, activate for the project, show the rules.
    RuleRepository repo = new RuleRepository(home, registry, policy);
    RuleRepository.ImportResult imported = repo.importPackage(pkg, false, pkg.toString());
    if (!imported.ok()) {
      throw new IllegalStateException("import refused: " + imported.verification().report().issues);
    }
    // The builtin baseline is used, there are no local packages or drafts, and there are no
    // per-rule overrides.
    ResolvedProject project = new ResolvedProject("quickstart", projectDir,
        new ResolvedProject.Rules(true, List.of(), false), Map.of(), "quickstart");
    ValidationReport activated =
        repo.activate(project, m.packageId(), m.packageVersion(), "QuickStart");
    if (!activated.ok) {
      throw new IllegalStateException("activation refused: " + activated.issues);
    }
    System.out.println(new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT)
        .writeValueAsString(repo.ruleSource().status(project)));
  }
}
