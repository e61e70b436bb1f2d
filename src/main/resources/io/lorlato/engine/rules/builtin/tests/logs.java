/**
 * Catches a failure of work and logs it with the exception.
 */
class Logs {
  void run() {
    try {
      work();
    } catch (Exception e) {
      LOG.warn("work failed", e);
    }
  }
}
