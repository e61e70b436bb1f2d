package io.lorlato.rules.io;

/** The limits a document must keep before it is parsed: its size in bytes and the nesting depth of its values. */
public record DocumentLimits(long maxBytes, int maxDepth) {

    /** Manifests, channel files and trust files are small, flat records. */
    public static DocumentLimits manifests() {
        return new DocumentLimits(1024 * 1024, 32);
    }
}
