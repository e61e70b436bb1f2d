package io.lorlato;

import io.lorlato.repository.Envelope;
import io.lorlato.repository.PackageDigests;
import io.lorlato.repository.TrustStore;
import io.lorlato.repository.UserHome;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;

/** Writes rule packages in the documented layout, and signs them as a trusted publisher would. */
public final class TestPackages {
  private TestPackages() {}

  /** A package with one regex rule and one test that expects the given number of findings. */
  public static Path write(Path dir, String packageId, String version, String ruleId,
      String pattern, String input, int expect) throws IOException {
    Files.createDirectories(dir.resolve("rules"));
    Files.createDirectories(dir.resolve("tests"));
    Files.writeString(dir.resolve("manifest.json"), "{\"packageFormatVersion\": \"1.0\", \"packageId\": \""
        + packageId + "\", \"packageVersion\": \"" + version + "\"}");
    Files.writeString(dir.resolve("rules/" + ruleId + ".json"), "{\"id\": \"" + ruleId
        + "\", \"version\": \"1.0.0\", \"detector\": \"regex\", \"parameters\": {\"pattern\": \""
        + pattern + "\"}, \"tests\": [{\"id\": \"t1\", \"input\": \"tests/input.txt\", \"expect\": "
        + expect + "}]}");
    Files.writeString(dir.resolve("tests/input.txt"), input);
    return dir;
  }

  /** Trusts a fresh Ed25519 key as PUBLISHER under key id "pub" in the home's trust store. */
  public static KeyPair publisher(UserHome home) throws IOException, GeneralSecurityException {
    KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    TrustStore.trust(home.trust(), "pub", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()),
        "test", List.of("PUBLISHER"));
    return keys;
  }

  /** Indexes and signs the package (no approval: a valid signature alone makes it SIGNED). */
  public static Path sign(Path pkg, KeyPair keys) throws IOException, GeneralSecurityException {
    PackageDigests.writeIndex(pkg, PackageDigests.Limits.defaults());
    Envelope.sign(pkg, "pub", keys.getPrivate());
    return pkg;
  }
}
