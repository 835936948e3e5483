/*
 * Maps a file read-only into memory once and reads bytes, ints and longs from it in the buffer's
 * default big-endian order. Every read and position call works on the one buffer, so they share
 * its current position and each read advances it.
 */
package oracle.jdevimpl.profiler.hprof;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads a file through a read-only memory mapping, big-endian; the
 * reading counterpart of BufferedFileDataOutput.
 */
public class BufferedFileDataInput {
    String filePath;
    long length;
    MappedByteBuffer buf;

    public BufferedFileDataInput(String filePath)
        throws FileNotFoundException, IOException {
        this.filePath = filePath;
        RandomAccessFile file = new RandomAccessFile(filePath, "r");
        try {
            FileChannel channel = file.getChannel();
            length = channel.size();
            // The mapping stays usable after the file is closed below, so closing it in finally
            // loses nothing.
            buf = channel.map(FileChannel.MapMode.READ_ONLY, 0, length);
        } finally {
            file.close();
        }
    }

    public String getFilePath() {
        return filePath;
    }

    public long length() {
        return length;
    }

    /**
     * @return The buffer this input reads through, at its current position.
     */
    public MappedByteBuffer getByteBuffer() {
        return buf;
    }

    public void position(long position) {
        // Sets the absolute offset of the next read, which callers of getByteBuffer also see.
        buf.position((int)position);
    }

    public void readFully(byte[] b) {
        // Fills all of b, advancing the position by b.length bytes.
        buf.get(b);
    }

    public byte readByte() {
        return buf.get();
    }

    public int readInt() {
        return buf.getInt();
    }

    public long readLong() {
        return buf.getLong();
    }
}
