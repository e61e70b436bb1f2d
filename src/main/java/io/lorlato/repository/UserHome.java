package io.lorlato.repository;

import java.nio.file.Path;

/** The user-level home directory (packages, trust roots, extensions).
 *  Default &lt;user-home&gt;/.lorlato; override via
 *  -Dlorlato.userHome / LORLATO_USER_HOME. */
public final class UserHome {

    private final Path root;

    public UserHome(Path root) {
        // Normalised to an absolute path so every derived directory resolves the same way
        // regardless of the working directory.
        this.root = root.toAbsolutePath().normalize();
    }

    /**
     * Precedence is system property, then environment variable, then ~/.lorlato. Blank
     * values are treated as unset.
     */
    public static UserHome defaultHome() {
        String prop = System.getProperty("lorlato.userHome");
        if (prop != null && !prop.isBlank()) {
            return new UserHome(Path.of(prop));
        }
        String env = System.getenv("LORLATO_USER_HOME");
        if (env != null && !env.isBlank()) {
            return new UserHome(Path.of(env));
        }
        return new UserHome(Path.of(System.getProperty("user.home"), ".lorlato"));
    }

    public Path root() {
        return root;
    }

    public Path packages() {
        return root.resolve("packages");
    }

    public Path staging() {
        return root.resolve("staging");
    }

    public Path trust() {
        return root.resolve("trust");
    }

    public Path projects() {
        return root.resolve("projects");
    }

    public Path extensions() {
        return root.resolve("extensions");
    }

    public Path config() {
        return root.resolve("config.yaml");
    }
}
