package io.lorlato.api;

/** The machine-readable cause of a report issue or a failed rule update. */
public enum ErrorCode {
    NOT_FOUND,
    PACKAGE_INVALID,
    PACKAGE_REVOKED,
    PACKAGE_UNTRUSTED,
    INVALID_CONFIGURATION,
    TEST_FAILED
}
