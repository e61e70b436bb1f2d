package io.lorlato.repository;

/** The user's repository policy: the payload ceilings and whether unsigned local draft packages may be used. */
public record RepositoryPolicy(PackageDigests.Limits limits, boolean allowLocalDrafts) {}
