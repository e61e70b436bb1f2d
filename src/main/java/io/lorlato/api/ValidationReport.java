package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

/** The outcome of validating, testing or activating rules: the issues found and the test reports behind them. */
public class ValidationReport {

    public enum Stage { ACTIVATED }

    /** One finding; severity is ERROR or WARNING, pointer a JSON pointer into the file or null. */
    public record Issue(String severity, ErrorCode code, String file, String pointer, String message) {}

    /** A rule that needs a detector this installation does not have yet. */
    public record DevelopmentRequest(String ruleId, String detector) {}

    public boolean ok;
    public Stage stage;
    public List<Issue> issues = new ArrayList<>();
    public List<RuleTestReport> testReports = new ArrayList<>();
    public List<DevelopmentRequest> developmentRequests = new ArrayList<>();

    public ValidationReport error(ErrorCode code, String file, String pointer, String message) {
        issues.add(new Issue("ERROR", code, file, pointer, message));
        return this;
    }

    public ValidationReport warning(ErrorCode code, String file, String pointer, String message) {
        issues.add(new Issue("WARNING", code, file, pointer, message));
        return this;
    }

    public boolean hasErrors() {
        return issues.stream().anyMatch(i -> "ERROR".equals(i.severity()));
    }
}
