package io.lorlato.scm.svn;

import io.lorlato.api.CancelToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the {@code svn} command-line client, which must be on the PATH. Every command runs with
 * {@code --non-interactive}, so a missing credential fails instead of waiting for a prompt that
 * nobody answers.
 */
public final class SvnClient {

    /** What {@code svn info} says of url@revision: the URL and the revision number it resolved to. */
    public record Info(String url, String revision) {}

    /** Used where a caller passes no output limit: far above any channel or info output. */
    private static final long DEFAULT_MAX_OUTPUT = 16L * 1024 * 1024;

    public Info info(String url, String revision, Long maxOutputBytes, CancelToken cancel) throws ScmException {
        String out = new String(run(List.of("info", url + "@" + revision), maxOutputBytes, cancel),
                StandardCharsets.UTF_8);
        String found = null;
        String rev = null;
        for (String line : out.split("\\R")) {
            if (line.startsWith("URL: ")) found = line.substring(5).trim();
            if (line.startsWith("Revision: ")) rev = line.substring(10).trim();
        }
        if (rev == null) throw new ScmException("svn info printed no revision for " + redact(url));
        return new Info(found, rev);
    }

    /** The bytes of a file at the operative revision, looked up through the peg revision. */
    public byte[] cat(String url, String pegRevision, String revision, Long maxOutputBytes, CancelToken cancel)
            throws ScmException {
        return run(List.of("cat", "-r", revision, url + "@" + pegRevision), maxOutputBytes, cancel);
    }

    /** Writes a clean tree of url@revision, without working-copy metadata, into target, which must not exist. */
    public void export(String url, String revision, Path target, CancelToken cancel) throws ScmException {
        run(List.of("export", "-r", revision, url + "@" + revision, target.toString()), null, cancel);
    }

    /** Drops any user:password@ part from the URLs in a text, so it can be stored or shown. */
    public static String redact(String url) {
        return url.replaceAll("([A-Za-z][A-Za-z0-9+.-]*://)[^/@\\s]*@", "$1");
    }

    private byte[] run(List<String> args, Long maxOutputBytes, CancelToken cancel) throws ScmException {
        long max = maxOutputBytes == null ? DEFAULT_MAX_OUTPUT : maxOutputBytes;
        List<String> command = new ArrayList<>(List.of("svn", "--non-interactive"));
        command.addAll(args);
        String what = "svn " + args.get(0);
        Path out = null;
        Path err = null;
        Process p = null;
        try {
            // Output goes to files rather than pipes, so neither stream can block the process while
            // this thread watches for a cancel and the output limit.
            out = Files.createTempFile("lorlato-svn", ".out");
            err = Files.createTempFile("lorlato-svn", ".err");
            p = new ProcessBuilder(command).redirectOutput(out.toFile()).redirectError(err.toFile()).start();
            while (!p.waitFor(50, TimeUnit.MILLISECONDS)) {
                if (cancel != null && cancel.isCancelled()) throw new ScmException(what + " was cancelled");
                if (Files.size(out) > max) throw new ScmException(what + " printed more than " + max + " bytes");
            }
            if (p.exitValue() != 0) {
                throw new ScmException(what + " failed (exit " + p.exitValue() + "): "
                        + redact(Files.readString(err, StandardCharsets.UTF_8).trim()));
            }
            if (Files.size(out) > max) throw new ScmException(what + " printed more than " + max + " bytes");
            return Files.readAllBytes(out);
        } catch (IOException e) {
            throw new ScmException("cannot run " + what + ": " + redact(String.valueOf(e.getMessage())));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ScmException(what + " was interrupted");
        } finally {
            if (p != null) p.destroyForcibly();
            deleteQuietly(out);
            deleteQuietly(err);
        }
    }

    private static void deleteQuietly(Path file) {
        try {
            if (file != null) Files.deleteIfExists(file);
        } catch (IOException ignored) {
            // a leftover temp file is harmless
        }
    }
}
