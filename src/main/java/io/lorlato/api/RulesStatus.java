/*
 * Plain public-field holder with no logic, filled by whatever reports a project's rule status and
 * turned into JSON as it stands, as QuickStart does with Jackson. The nested types describe the
 * last update, each package and each rule. The lists start empty rather than null, so a status
 * with nothing active still serialises as empty arrays.
 */
package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

/** What a project's rules are now: the snapshot, its packages, the installed store and the last update. */
public class RulesStatus {

    public static class UpdateStatus {
        public String at;
        /** SUCCEEDED, PARTIAL or REJECTED. */
        public String state;
        public String message;
        public ErrorCode code;
        public ValidationReport report;
    }

    public static class PackageInfo {
        public String packageId;
        public String packageVersion;
        public String manifestDigest;
        public String trust;
        public int ruleCount;
        public String installedAt;
        public String location;
    }

    /**
     * Holds the fields CompiledRule.toInfo copies, so enabled and severity already include the
     * project's overrides.
     */
    public static class RuleInfo {
        public String id;
        public String version;
        public String packageId;
        public boolean enabled;
        public String severity;
    }

    public String projectId;
    public String snapshotDigest;
    public UpdateStatus lastUpdate;
    public List<PackageInfo> active = new ArrayList<>();
    public List<PackageInfo> history = new ArrayList<>();
    public List<RuleInfo> rules = new ArrayList<>();
}
