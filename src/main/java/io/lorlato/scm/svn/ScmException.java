package io.lorlato.scm.svn;

/**
 * A version-control command that failed, was cancelled or produced too much output. Checked, and
 * deliberately not an IOException, so callers can tell a repository failure from a local one. The
 * message never holds credentials.
 */
public class ScmException extends Exception {

    public ScmException(String message) {
        super(message);
    }
}
