package io.lorlato.repository;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.ValidationReport;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.compile.RuleCompiler;
import io.lorlato.rules.io.DocumentException;
import io.lorlato.rules.runtime.PackageManifest;
import io.lorlato.rules.runtime.RulePackageLoader;
import io.lorlato.validation.RuleTestRunner;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

/**
 * Decides whether a staged package may be installed, and at which trust level: its payload must match its
 * index, must not be revoked, must load and pass its own tests, and, unless it is a local draft, must carry a
 * valid signature of a trusted publisher or a valid approval.
 */
public final class PackageVerifier {

    public enum Trust { SIGNED, APPROVED, LOCAL_DRAFT }

    /** ok is true exactly when the report holds no error; trust is null when none was earned. */
    public record Verification(boolean ok, PackageManifest manifest, String payloadDigest, String testDigest,
            Trust trust, ValidationReport report) {}

    private final DetectorRegistry registry;
    private final RepositoryPolicy policy;
    private final TrustStore trustStore;

    public PackageVerifier(DetectorRegistry registry, RepositoryPolicy policy, TrustStore trustStore) {
        this.registry = registry;
        this.policy = policy;
        this.trustStore = trustStore;
    }

    /**
     * Runs every check and reports each failure, so one verification names all that is wrong. Links, special
     * files, executables and a missing index are refused by PackageDigests with an IOException.
     */
    public Verification verify(Path staged, boolean localDraft) throws IOException {
        ValidationReport report = new ValidationReport();
        if (localDraft && !policy.allowLocalDrafts()) {
            report.error(ErrorCode.PACKAGE_UNTRUSTED, "policy", null, "local draft packages are forbidden by policy");
            return new Verification(false, null, null, null, null, report);
        }
        for (String problem : PackageDigests.verify(staged, policy.limits()))
            report.error(ErrorCode.PACKAGE_INVALID, PackageDigests.INDEX, null, problem);
        String payloadDigest = PackageDigests.payloadDigest(staged);
        if (trustStore.isRevoked(payloadDigest))
            report.error(ErrorCode.PACKAGE_REVOKED, PackageDigests.INDEX, null,
                    "payload " + payloadDigest + " has been revoked");
        RulePackageLoader.LoadedPackage loaded =
                new RulePackageLoader(new RuleCompiler(registry)).load(staged, Map.of());
        ValidationReport tests = RuleTestRunner.run(staged, loaded);
        report.issues.addAll(tests.issues);
        report.testReports.addAll(tests.testReports);
        report.developmentRequests.addAll(tests.developmentRequests);
        String testDigest = Envelope.testReportDigest(tests.testReports);
        PackageManifest m = loaded.manifest();
        Trust trust = localDraft ? Trust.LOCAL_DRAFT : m == null ? null : envelopeTrust(staged, m, payloadDigest,
                testDigest, report);
        return new Verification(!report.hasErrors(), m, payloadDigest, testDigest, trust, report);
    }

    /** SIGNED or APPROVED; a present record that does not check is an error even when the other one checks. */
    private Trust envelopeTrust(Path staged, PackageManifest m, String payloadDigest, String testDigest,
            ValidationReport report) {
        Envelope.ApprovalCheck approval;
        try {
            approval = Envelope.checkApproval(staged, m.packageId(), m.packageVersion(), payloadDigest, testDigest);
        } catch (DocumentException e) {
            approval = new Envelope.ApprovalCheck(true, false, null, "unreadable approval: " + e.getMessage());
        }
        if (approval.present() && !approval.valid())
            report.error(ErrorCode.PACKAGE_UNTRUSTED, PackageDigests.APPROVAL, null, approval.problem());
        Envelope.SignatureCheck signature = Envelope.checkSignature(staged, trustStore);
        if (signature.present() && !signature.valid())
            report.error(ErrorCode.PACKAGE_UNTRUSTED, PackageDigests.SIGNATURE, null, signature.problem());
        if (signature.valid()) return Trust.SIGNED;
        if (approval.valid()) return Trust.APPROVED;
        if (!approval.present() && !signature.present())
            report.error(ErrorCode.PACKAGE_UNTRUSTED, m.packageId(), null,
                    "package is neither signed by a trusted publisher nor approved");
        return null;
    }
}
