package io.lorlato.api;

/** Review output types; this library only names the rule packages a review ran with. */
public class ReviewResult {

    public static class PackageRef {
        public String packageId;
        public String packageVersion;
        public String manifestDigest;
        public String trust;
    }
}
