package io.lorlato.engine.rules;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

/** The builtin baseline rule package, shipped as resources in the directory builtin/ beside this class. */
public final class BuiltinRules {
  private BuiltinRules() {}

  /** The package directory, both from a classes directory and from inside the jar; empty when absent. */
  public static Optional<Path> locate() {
    URL manifest = BuiltinRules.class.getResource("builtin/manifest.json");
    if (manifest == null) {
      return Optional.empty();
    }
    try {
      URI uri = manifest.toURI();
      if ("jar".equals(uri.getScheme())) {
        // A path inside a jar needs the jar's zip file system open; it stays open for the JVM's life.
        try {
          FileSystems.newFileSystem(uri, Map.of());
        } catch (FileSystemAlreadyExistsException alreadyOpen) {
          // opened by an earlier call
        }
      }
      return Optional.of(Path.of(uri).getParent());
    } catch (URISyntaxException | IOException e) {
      return Optional.empty();
    }
  }
}
