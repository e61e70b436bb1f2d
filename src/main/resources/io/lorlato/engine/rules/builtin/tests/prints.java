/**
 * Catches a failure of work and prints its stack trace.
 */
class Prints {
  void run() {
    try {
      work();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
