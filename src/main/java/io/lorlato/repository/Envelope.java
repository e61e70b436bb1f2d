/*
 * Builds and checks the detached records that sit beside a package payload: a digest of test
 * results, an approval record, and an Ed25519 signature. Every record is anchored on the payload
 * digest that PackageDigests derives from the index file, so the index must be written before
 * approve or sign runs. The working order is index, then approve, then sign, because signedContent
 * folds in the digest of whatever approval file exists at signing time. Approving again afterwards
 * changes that digest, and checkSignature then reports a mismatch. The check methods recompute the
 * same values and report the first disagreement as a problem string.
 */
package io.lorlato.repository;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.api.RuleTestReport;
import io.lorlato.rules.io.CanonicalJson;
import io.lorlato.rules.io.SafeDocumentLoader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * Test reports, approvals, and signatures — all living beside the package payload in the detached envelope and
 * all derived from the digests in {@code files.sha256}.
 *
 * <pre>
 * testReportDigest = sha256(canonical(test reports))
 *
 * approval.json     — a human accepting these test results on this package
 * manifest.sig      — optional signature over { payloadDigest, approvalDigest }
 * </pre>
 *
 * An approval is valid only while the package identity, the payload digest and (when given) the test digest still
 * match; a signature is valid only while the payload digest and the approval digest still match.
 */
public final class Envelope {

    /**
     * Indented output only shapes the files on disk; digests and signatures are taken over
     * CanonicalJson output, not over these bytes.
     */
    private static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private Envelope() {}

    // ---- test report ------------------------------------------------------------------------------------------

    /**
     * Deterministic summary of a test run. Only stable fields are digested (rule id/version, pass state, input
     * digests, per-case id/status) — never durations or timestamps.
     */
    public static String testReportDigest(List<RuleTestReport> reports) {
        ArrayNode arr = JSON.createArrayNode();
        // Sorting by ruleId makes the digest independent of the order reports arrive in; reports
        // sharing a ruleId keep their input order because sorting an ordered stream is stable.
        reports.stream().sorted(Comparator.comparing(r -> r.ruleId)).forEach(r -> {
            ObjectNode o = arr.addObject();
            o.put("ruleId", r.ruleId);
            o.put("ruleVersion", r.ruleVersion);
            o.put("passed", r.passed);
            ObjectNode inputs = o.putObject("inputs");
            // Input digests are inserted in key order because ObjectNode keeps insertion order, so
            // two maps with the same entries build the same node.
            r.inputDigests.entrySet().stream().sorted(java.util.Map.Entry.comparingByKey())
                    .forEach(e -> inputs.put(e.getKey(), e.getValue()));
            ArrayNode cases = o.putArray("cases");
            // Each case is reduced to its id and status name and sorted by id, so anything else a
            // case carries never reaches the digest.
            r.cases.stream().sorted(Comparator.comparing(c -> c.id))
                    .forEach(c -> cases.addObject().put("id", c.id).put("status", c.status.name()));
        });
        return CanonicalJson.digest(arr);
    }

    // ---- approval ---------------------------------------------------------------------------------------------

    /**
     * Write {@code approval.json} binding this human decision to the current payload and test report. The approval
     * itself is unsigned; the {@code manifest.sig} signature covers the approval's own digest.
     */
    public static JsonNode approve(Path pkg, String packageId, String packageVersion, String approver,
            String testDigest, String notes) throws IOException {
        ObjectNode a = JSON.createObjectNode();
        a.put("approvalFormatVersion", "1.0");
        a.put("packageId", packageId);
        a.put("packageVersion", packageVersion);
        // Reading the payload digest throws if files.sha256 is absent, so the index must exist
        // first; the approval then pins exactly those index bytes.
        a.put("payloadDigest", PackageDigests.payloadDigest(pkg));
        a.put("testReportDigest", testDigest);
        a.put("decision", "APPROVED");
        a.put("approvedBy", approver);
        // The timestamp gives each call a different approval digest, so re-approving an unchanged
        // package still makes an existing manifest.sig stop matching.
        a.put("approvedAt", Instant.now().toString());
        if (notes != null) a.put("notes", notes);
        // Overwrites any earlier approval.json; the node is returned so callers can show it
        // without reading the file back.
        JSON.writeValue(pkg.resolve(PackageDigests.APPROVAL).toFile(), a);
        return a;
    }

    // ---- signature --------------------------------------------------------------------------------------------

    /**
     * Write {@code manifest.sig}. What is signed is not the whole file but
     * {@code { "payloadDigest": …, "approvalDigest": … }}: covering the payload digest signs the content;
     * covering the approval's digest binds the signature to this approval record. The signed content rides along
     * in the file next to the Ed25519 signature.
     */
    public static void sign(Path pkg, String keyId, PrivateKey key) throws IOException, GeneralSecurityException {
        // Recomputed from disk at signing time, so the signature covers whichever approval file
        // exists now, or the marker none if there is none.
        ObjectNode content = signedContent(pkg);

        ObjectNode sig = JSON.createObjectNode();
        sig.put("signatureFormatVersion", "1.0");
        sig.put("keyId", keyId);
        sig.put("algorithm", "Ed25519");
        sig.set("signedContent", content);
        // The signature is over the canonical bytes of the content node, not the indented text on
        // disk, so checkSignature can rebuild those bytes from a fresh signedContent.
        sig.put("signature", Signatures.sign(key, CanonicalJson.bytes(content)));
        JSON.writeValue(pkg.resolve(PackageDigests.SIGNATURE).toFile(), sig);
    }

    /**
     * Shared by sign and checkSignature so both derive the two digests the same way; the approval
     * is digested from its parsed form rather than its raw bytes.
     */
    static ObjectNode signedContent(Path pkg) throws IOException {
        ObjectNode content = JSON.createObjectNode();
        content.put("payloadDigest", PackageDigests.payloadDigest(pkg));
        Path approval = pkg.resolve(PackageDigests.APPROVAL);
        // With no approval file the field is the literal none, so an unapproved package can be
        // signed, but a later approval breaks that signature's match.
        content.put("approvalDigest", Files.isRegularFile(approval)
                ? CanonicalJson.digest(new SafeDocumentLoader().load(approval)) : "none");
        return content;
    }

    // ---- checks -----------------------------------------------------------------------------------------------

    public record ApprovalCheck(boolean present, boolean valid, String approvedBy, String problem) {}

    /**
     * Validate {@code approval.json} against the package: decision, package identity, the payload digest the
     * approver saw, and the test report.
     */
    public static ApprovalCheck checkApproval(Path pkg, String packageId, String packageVersion,
            String payloadDigest, String testDigest) {
        Path f = pkg.resolve(PackageDigests.APPROVAL);
        if (!Files.isRegularFile(f)) return new ApprovalCheck(false, false, null, "no approval record");
        JsonNode a = new SafeDocumentLoader().load(f);
        // Read before the checks so even a rejected approval reports who made it; a missing field
        // yields null.
        String by = a.path("approvedBy").asText(null);
        // Checks run in a fixed order and only the first failure is reported, e.g. an approval for
        // another version is reported as such even if its payload digest also differs.
        if (!"APPROVED".equals(a.path("decision").asText()))
            return new ApprovalCheck(true, false, by, "approval decision is not APPROVED");
        if (!packageId.equals(a.path("packageId").asText()) || !packageVersion.equals(a.path("packageVersion").asText()))
            return new ApprovalCheck(true, false, by, "approval belongs to another package or version");
        if (!payloadDigest.equals(a.path("payloadDigest").asText()))
            return new ApprovalCheck(true, false, by, "package content changed after approval (payload digest mismatch)");
        // A null testDigest skips the test comparison, so identity and payload can be validated
        // without a fresh test run.
        if (testDigest != null && !testDigest.equals(a.path("testReportDigest").asText()))
            return new ApprovalCheck(true, false, by, "test results differ from the approved test report");
        return new ApprovalCheck(true, true, by, null);
    }

    /**
     * problem is null exactly when valid is true; keyId is null when the file is absent or could
     * not be read.
     */
    public record SignatureCheck(boolean present, boolean valid, String keyId, String problem) {}

    /**
     * Validate {@code manifest.sig}: the algorithm is supported, the key is trusted as a publisher, the signed
     * digests still match THIS package and THIS approval, and the signature verifies. {@code problem} names the
     * cause whenever {@code valid} is false.
     */
    public static SignatureCheck checkSignature(Path pkg, TrustStore trust) {
        Path f = pkg.resolve(PackageDigests.SIGNATURE);
        if (!Files.isRegularFile(f)) return new SignatureCheck(false, false, null, "package is not signed");
        try {
            JsonNode sig = new SafeDocumentLoader().parseJson(Files.readString(f), PackageDigests.SIGNATURE);
            String keyId = sig.path("keyId").asText();
            if (!"Ed25519".equals(sig.path("algorithm").asText()))
                return new SignatureCheck(true, false, keyId, "unsupported signature algorithm");
            // An unknown key and a key without publish rights fail the same way, with the key id
            // in the message.
            Optional<TrustStore.TrustedKey> trusted = trust.key(keyId);
            if (trusted.isEmpty() || !trusted.get().canPublish())
                return new SignatureCheck(true, false, keyId, "signing key " + keyId + " is not a trusted publisher");
            // The stored signedContent must equal a fresh recomputation field for field; this
            // catches a changed payload or approval before any cryptography runs and names that
            // cause.
            ObjectNode expected = signedContent(pkg);
            if (!expected.equals(sig.get("signedContent")))
                return new SignatureCheck(true, false, keyId,
                        "signed digests do not match the package (content or approval changed)");
            // Verification uses the recomputed content, which here equals the stored one, so the
            // digest check and the signature check agree on the same bytes.
            boolean ok = Signatures.verify(trusted.get().key(), CanonicalJson.bytes(expected),
                    sig.path("signature").asText());
            return new SignatureCheck(true, ok, keyId, ok ? null : "signature does not verify");
        } catch (IOException | RuntimeException e) {
            return new SignatureCheck(true, false, null, "unreadable signature: " + e.getMessage());
        }
    }
}
