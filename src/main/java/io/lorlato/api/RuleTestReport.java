package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The test run of one rule: its cases and the digests of the inputs they ran on. */
public class RuleTestReport {

    public enum Status { PASSED, FAILED }

    public static class Case {
        public String id;
        public Status status;
        /** Why the case failed; null when it passed. */
        public String message;
    }

    public String ruleId;
    public String ruleVersion;
    public boolean passed;
    /** Input path inside the package -> sha256 digest of its bytes. */
    public Map<String, String> inputDigests = new TreeMap<>();
    public List<Case> cases = new ArrayList<>();
}
