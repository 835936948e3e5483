/*
 * Declares a memberless class that inherits whatever HprofConstants declares.
 */
package oracle.jdevimpl.profiler.hprof;

public class HprofFileReader implements HprofConstants {
}
