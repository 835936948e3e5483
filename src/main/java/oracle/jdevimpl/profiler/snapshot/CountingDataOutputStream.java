package oracle.jdevimpl.profiler.snapshot;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * Exposes the number of bytes written.
 */
public class CountingDataOutputStream extends DataOutputStream {
    /**
     * Default constructor.
     * @param out  Stream to extend.
     */
    public CountingDataOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * Return number of bytes written.
     * @return Byte count.
     */
    public int getCount() {
        return written;
    }
}
