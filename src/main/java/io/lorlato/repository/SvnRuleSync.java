/*
 * Syncs rule packages from an SVN channel. sync resolves the channel file to one revision, parses
 * it under manifest limits, and writes each digest the channel revokes into the local trust store.
 * It then walks the channel's package entries, exporting each into its own staging directory and
 * checking it against files.sha256 and the channel's digest before handing it to
 * RuleRepository.importPackage. A bad package becomes an outcome and does not stop the others, but
 * failures in info, cat or channel parsing propagate to the caller.
 */
package io.lorlato.repository;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.api.CancelToken;
import io.lorlato.rules.io.DocumentException;
import io.lorlato.rules.io.DocumentLimits;
import io.lorlato.rules.io.SafeDocumentLoader;
import io.lorlato.scm.svn.ScmException;
import io.lorlato.scm.svn.SvnClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** SVN sync (client side): read channels/&lt;channel&gt;.json at a pinned
 *  revision, verify the channel file and each listed package (full files.sha256
 *  verification + digest match), then install through the standard verified path.
 *  Per-package results are reported independently. */
public final class SvnRuleSync {

    /**
     * state is one of REJECTED, PRESENT, CONFLICT, INSTALLED or FAILED, and message explains it in
     * words.
     */
    public record PackageOutcome(String packageId, String packageVersion, String state, String message) {}
    /**
     * channelRevision is the revision info resolved, so a request for HEAD reports the concrete
     * number that was read.
     */
    public record Result(String repositoryUrl, String channel, String channelRevision,
                         List<PackageOutcome> packages, List<String> warnings) {}

    private final SvnClient svn;
    private final RuleRepository repository;

    public SvnRuleSync(SvnClient svn, RuleRepository repository) {
        this.svn = svn;
        this.repository = repository;
    }

    public Result sync(String repositoryUrl, String channel, String revision, CancelToken cancel)
            throws ScmException, IOException {
        // The name needs a lowercase letter, then up to 40 more lowercase letters, digits or
        // hyphens: "stable-2" passes, while "Stable" or "../x" throws before any SVN call.
        if (!channel.matches("[a-z][a-z0-9-]{0,40}")) {
            throw new IllegalArgumentException("invalid channel name");
        }
        String base = repositoryUrl.replaceAll("/+$", "");
        String rev = (revision == null || revision.isBlank()) ? "HEAD" : revision;
        SvnClient.Info info = svn.info(base + "/channels/" + channel + ".json", rev, null, cancel);
        // Later reads use this resolved revision rather than rev, so a commit landing between info
        // and cat cannot change which channel file is read.
        String pinned = info.revision();
        byte[] channelBytes = svn.cat(base + "/channels/" + channel + ".json", pinned, pinned, null, cancel);
        JsonNode ch;
        try {
            ch = new SafeDocumentLoader(DocumentLimits.manifests()).parse(
                    channelBytes, SafeDocumentLoader.Format.JSON, channel + ".json");
        } catch (DocumentException e) {
            throw new IOException("invalid channel file: " + e.getMessage());
        }
        // A missing version reads as "", which fails just as "2.0" does. Only versions beginning
        // "1.", such as "1.3", are accepted.
        if (!ch.path("channelFormatVersion").asText("").startsWith("1.")) {
            throw new IOException("unsupported channel format");
        }
        List<String> warnings = new ArrayList<>();
        // Revocation declared by the channel applies to the local trust store.
        for (JsonNode d : ch.path("revokedPayloadDigests")) {
            // Each digest is persisted through TrustStore.revoke with a reason naming
            // channel@revision. The step comes before any package entry is processed.
            TrustStore.revoke(repository.home().trust(), d.asText(), "listed as revoked by channel " + channel + "@" + pinned);
            warnings.add("revoked by channel: " + d.asText());
        }
        List<PackageOutcome> outcomes = new ArrayList<>();
        for (JsonNode p : ch.path("packages")) {
            String id = p.path("packageId").asText();
            String version = p.path("packageVersion").asText();
            String path = p.path("path").asText();
            String pkgRev = p.path("revision").asText();
            String digest = p.path("payloadDigest").asText();
            // Entries must use a relative path without "..", and a revision made only of digits,
            // so "HEAD" is rejected. Each package is then pinned to a fixed revision.
            if (path.isEmpty() || path.startsWith("/") || path.contains("..") || !pkgRev.matches("[0-9]+")) {
                outcomes.add(new PackageOutcome(id, version, "REJECTED", "channel entry has an invalid path or revision"));
                continue;
            }
            // An installed id/version is never re-exported. A matching digest gives PRESENT, and a
            // different digest gives CONFLICT with the store left as it was.
            Optional<PackageStore.Installed> installed = repository.store().get(id, version);
            if (installed.isPresent()) {
                outcomes.add(new PackageOutcome(id, version,
                        installed.get().payloadDigest().equals(digest) ? "PRESENT" : "CONFLICT",
                        installed.get().payloadDigest().equals(digest) ? "already installed"
                                : "installed content differs from the channel digest; nothing changed"));
                continue;
            }
            // A random name keeps concurrent syncs from sharing an export directory. The finally
            // block deletes it on every exit, including each continue.
            Path export = repository.home().staging().resolve("export-" + UUID.randomUUID());
            try {
                Files.createDirectories(export.getParent());
                svn.export(base + "/" + path, pkgRev, export, cancel);
                // An empty list means every file listed in files.sha256 matched. Otherwise the
                // problems are quoted in the REJECTED message.
                List<String> integrity = PackageDigests.verify(export, PackageDigests.Limits.defaults());
                if (!integrity.isEmpty()) {
                    outcomes.add(new PackageOutcome(id, version, "REJECTED",
                            "exported content does not match its files.sha256: " + integrity));
                    continue;
                }
                String actual = PackageDigests.payloadDigest(export);
                // Passing files.sha256 only shows the export is self-consistent. This compares it
                // with the digest the pinned channel file declared.
                if (!actual.equals(digest)) {
                    outcomes.add(new PackageOutcome(id, version, "REJECTED",
                            "exported content digest " + actual + " does not match the channel digest (tag modified?)"));
                    continue;
                }
                // The provenance string uses the redacted base URL, the package path and its
                // pinned revision.
                RuleRepository.ImportResult r = repository.importPackage(export, false,
                        SvnClient.redact(base) + "/" + path + "@" + pkgRev);
                outcomes.add(new PackageOutcome(id, version, r.ok() ? "INSTALLED" : "REJECTED",
                        r.ok() ? "verified and installed" : r.verification().report().issues.toString()));
            } catch (ScmException | IOException e) {
                outcomes.add(new PackageOutcome(id, version, "FAILED", e.getMessage()));
            } finally {
                PackageStore.deleteRecursively(export);
            }
        }
        // The reported URL is redacted like the provenance strings.
        return new Result(SvnClient.redact(base), channel, pinned, outcomes, warnings);
    }
}
