package io.lorlato.rules.catalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The detectors rules can name, by name. A new registry holds every detector this library ships: regex. */
public final class DetectorRegistry {
  /** Finds the 1-based lines of a text that a rule with these parameters reports. */
  public interface Detector {
    /** Throws IllegalArgumentException when the parameters do not make a usable detector. */
    List<Integer> lines(String text, Map<String, String> parameters);
  }

  private final Map<String, Detector> detectors = Map.of("regex", DetectorRegistry::regex);

  public Optional<Detector> get(String name) {
    return Optional.ofNullable(detectors.get(name));
  }

  /** Each line holding at least one match of the pattern parameter, once, in order. */
  static List<Integer> regex(String text, Map<String, String> parameters) {
    String pattern = parameters.get("pattern");
    if (pattern == null) {
      throw new IllegalArgumentException("the regex detector needs a pattern parameter");
    }
    Matcher m = Pattern.compile(pattern, Pattern.MULTILINE).matcher(text);
    List<Integer> lines = new ArrayList<>();
    int line = 1;
    int pos = 0;
    while (m.find()) {
      // Lines are counted incrementally up to each match, so the text is scanned once.
      for (; pos < m.start(); pos++) {
        if (text.charAt(pos) == '\n') {
          line++;
        }
      }
      if (lines.isEmpty() || lines.get(lines.size() - 1) != line) {
        lines.add(line);
      }
    }
    return lines;
  }
}
