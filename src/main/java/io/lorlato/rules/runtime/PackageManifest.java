package io.lorlato.rules.runtime;

/** The identity a package declares in its manifest.json. */
public record PackageManifest(String packageId, String packageVersion) {}
