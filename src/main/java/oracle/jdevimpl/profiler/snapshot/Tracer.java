/*
 * Prints status lines to standard output, each with a message, an optional elapsed time in
 * milliseconds and current heap use in whole MiB; a silent instance prints nothing. Every printed
 * line resets lastTime, so trace(where, true) reports the time since the previous printed line.
 */
package oracle.jdevimpl.profiler.snapshot;

public class Tracer {
  public static final boolean TRACE = true;
  public static final boolean MEM = TRACE && true;
  public static final String STATUS_PREFIX = "status: ";

  public static final boolean GC = false;

  private long lastTime;
  private boolean silent;

  public Tracer(boolean silent) {
    this.silent = silent;
    lastTime = System.currentTimeMillis();
  }

  /**
   * Passes zero as begin time, which the full overload reads as no timing.
   */
  public void trace(String msg) {
    if (!silent)
      trace(msg, 0, 0);
  }

  public void trace(String msg, long beginTime) {
    if (!silent)
      trace(msg, beginTime, System.currentTimeMillis());
  }

  public void trace(String where, long beginTime, long endTime) {
    if (silent)
      return;
    System.out.print(STATUS_PREFIX);
    // A beginTime of 0 suppresses the elapsed-time part.
    if (beginTime != 0L) {
      System.out.print(where + ' ' + (endTime - beginTime) + "ms. ");
    }
    else {
      System.out.print(where + ' ');
    }
    Runtime runtime = Runtime.getRuntime();
    // Total and free are each truncated to MiB before subtracting; total 300.7 MiB and free 120.9
    // MiB print 180 used 300 total.
    long meg = 1048576L;
    long tot = runtime.totalMemory() / meg;
    long free = runtime.freeMemory() / meg;
    long used = tot - free;
    System.out.print(used + " used " + tot + " total");
    System.out.println();
    System.out.flush();
    lastTime = System.currentTimeMillis();
  }

  public void trace(String where, boolean time) {
    if (!silent)
      if (time)
        trace(where, lastTime, System.currentTimeMillis());
      else
        trace(where);
  }
}
