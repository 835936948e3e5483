package oracle.jdevimpl.profiler;

/**
 * Constants of the profiler's snapshot files.
 */
public interface ProfilerConstants {

    /**
     * Magic number at the head of a preprocessed snapshot (.opd) file.
     */
    byte[] OPD_MAGIC = {'O', 'J', 'P', 'D'};
}
