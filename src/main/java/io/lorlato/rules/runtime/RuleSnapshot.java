package io.lorlato.rules.runtime;

import io.lorlato.api.ReviewResult;
import io.lorlato.rules.compile.CompiledRule;

import java.util.List;

/** The rules a review runs with, the packages they came from, and a digest that changes with either. */
public record RuleSnapshot(
    String digest, List<CompiledRule> rules, List<ReviewResult.PackageRef> packages) {}
