package io.lorlato.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Watches the paths given to it. A change is reported only once the observed
 * fingerprint has been stable for one full interval. A failed rebuild in the
 * callback does not stop the watching.
 */
public final class RulePackageWatcher implements AutoCloseable {
  private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "lorlato-rule-watcher");
    t.setDaemon(true);
    return t;
  });
  private final Map<String, Watch> watches = new ConcurrentHashMap<>();
  private final long intervalMillis;

  public RulePackageWatcher(long intervalMillis) {
    // The interval is at least 50 ms, so a zero or negative value cannot cause busy polling.
    this.intervalMillis = Math.max(50, intervalMillis);
  }

  /** Watches the paths of one project; onChange runs after a quiet period. */
  public void watch(String key, List<Path> paths, Runnable onChange) {
    // Registering the same key again replaces the old watch and cancels its schedule.
    unwatch(key);
    Watch w = new Watch(List.copyOf(paths), onChange);
    // The baseline is taken before scheduling, so the state at registration never counts as a
    // change.
    w.committed = fingerprint(w.paths);
    w.future = scheduler.scheduleWithFixedDelay(
        () -> poll(w), intervalMillis, intervalMillis, TimeUnit.MILLISECONDS);
    watches.put(key, w);
  }

  public void unwatch(String key) {
    Watch w = watches.remove(key);
    if (w != null && w.future != null) {
      w.future.cancel(false);
    }
  }

  private static void poll(Watch w) {
    String now = fingerprint(w.paths);
    if (now.equals(w.committed)) {
      w.pending = null;
      return;
    }
    // A new fingerprint is only remembered; it must be seen unchanged on the next poll before it
    // counts. With a 500 ms interval, a write is reported 500 to 1000 ms after it settles. A
    // change that reverts clears the pending state.
    if (!now.equals(w.pending)) {
      w.pending = now; // change seen for the first time: wait for stability
      return;
    }
    w.committed = now;
    w.pending = null;
    // Callback exceptions are swallowed, because an escaping exception would cancel the
    // fixed-delay task for good.
    try {
      w.onChange.run();
    } catch (RuntimeException ignored) {
      // one bad reload must not stop the watching
    }
  }

  static String fingerprint(List<Path> paths) {
    StringBuilder sb = new StringBuilder();
    for (Path p : paths) {
      if (!Files.exists(p)) {
        sb.append(p).append(":absent\n");
        continue;
      }
      try (Stream<Path> s =
          Files.isDirectory(p) ? Files.walk(p, 16) : Stream.of(p)) {
        for (Path f : s.filter(Files::isRegularFile).sorted().toList()) {
          sb.append(f)
              .append(':')
              .append(Files.size(f))
              .append(':')
              .append(Files.getLastModifiedTime(f).toMillis())
              .append('\n');
        }
      } catch (IOException | UncheckedIOException e) {
        // The walk reports a directory that vanishes under it unchecked; escaping the poll, that
        // would cancel the watch for good.
        sb.append(p).append(":error\n");
      }
    }
    return sb.toString();
  }

  @Override
  public void close() {
    scheduler.shutdownNow();
  }

  private static final class Watch {
    final List<Path> paths;
    final Runnable onChange;
    String committed;
    String pending;
    ScheduledFuture<?> future;

    Watch(List<Path> paths, Runnable onChange) {
      this.paths = paths;
      this.onChange = onChange;
    }
  }
}
