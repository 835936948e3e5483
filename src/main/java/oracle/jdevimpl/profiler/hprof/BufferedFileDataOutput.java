/*
 * Buffers writes in a one-megabyte direct ByteBuffer and drains it into the FileChannel of a file
 * opened fresh by the constructor, so many small writes become few channel writes. Every primitive
 * writer first calls ensure, which flushes when the value might not fit, then puts the value into
 * the buffer. Multi-byte values use the buffer's default big-endian order. The logical offset is
 * the channel position plus the bytes still buffered. Callers must call close or force so that
 * buffered bytes reach the file.
 */
package oracle.jdevimpl.profiler.hprof;

import java.io.DataOutput;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * An implementation of DataOutput that is buffered, writes to a new file,
 * and supports checking the current length of the file.
 */
public class BufferedFileDataOutput implements DataOutput {
    File file;
    FileOutputStream fileOut;
    FileChannel channel;
    ByteBuffer buf;

    public BufferedFileDataOutput(String filePath)
        throws FileNotFoundException {
        file = new File(filePath);
        fileOut = new FileOutputStream(file);
        channel = fileOut.getChannel();
        buf = ByteBuffer.allocateDirect(1024 * 1024); // 1MB
    }

    public long position() throws IOException {
        // Buffered bytes are not in the channel yet, so they are added; for example, a channel at
        // 2,097,152 with 10 bytes buffered gives 2,097,162.
        return channel.position() + buf.position();
    }

    private void ensure(int need) throws IOException {
        // Because of >=, a value that would exactly fill the buffer also causes a flush, so a put
        // never runs out of room.
        if (buf.position() + need >= buf.limit()) {
            flush();
        }
    }

    private void flush() throws IOException {
        // Setting the limit to the written end and rewinding means write sends only the filled
        // bytes; clear then makes the whole buffer free again.
        buf.limit(buf.position());
        buf.position(0);
        channel.write(buf);
        buf.clear();
    }

    public void force() throws IOException {
        flush();
        // Passing true also asks for file metadata to be written to storage.
        channel.force(true);
    }

    public void close() throws IOException {
        try {
            flush();
        } finally {
            channel.close();
        }
    }

    public void write(int b) throws IOException {
        ensure(1);
        buf.put((byte)b);
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        while(len > 0) {
            // Copies as many bytes as there is room for, so an array larger than the buffer goes
            // out in chunks. When the buffer is full, bytes is 0, so it flushes and loops again
            // without moving off or len.
            int bytes = Math.min(len, buf.limit() - buf.position());
            if(bytes > 0) {
                buf.put(b, off, bytes);
            } else {
                flush();
            }
            off += bytes;
            len -= bytes;
        }
    }

    public void writeBoolean(boolean v) throws IOException {
        ensure(1);
        buf.put(v ? (byte)1 : 0);
    }

    public void writeByte(int v) throws IOException {
        ensure(1);
        buf.put((byte)v);
    }

    public void writeShort(int v) throws IOException {
        ensure(2);
        buf.putShort((short)v);
    }

    public void writeChar(int v) throws IOException {
        ensure(2);
        buf.putChar((char)v);
    }

    public void writeInt(int v) throws IOException {
        ensure(4);
        buf.putInt(v);
    }

    public void writeLong(long v) throws IOException {
        ensure(8);
        buf.putLong(v);
    }

    public void writeFloat(float v) throws IOException {
        ensure(4);
        buf.putFloat(v);
    }

    public void writeDouble(double v) throws IOException {
        ensure(8);
        buf.putDouble(v);
    }

    public void writeBytes(String s) {
        throw new UnsupportedOperationException();
    }

    public void writeChars(String s) {
        throw new UnsupportedOperationException();
    }

    public void writeUTF(String s) throws IOException {
        byte[] bytes = s.getBytes("UTF-8");
        if(bytes.length > 32767) {
            throw new IOException("Too many bytes to write" +
                                  " as UTF-8 (" + bytes.length + ')');
        }
        // Makes room for the two-byte length prefix plus the text, and write copies the bytes in
        // chunks if they are longer than the buffer.
        ensure(2 + bytes.length);
        buf.putShort((short)bytes.length);
        write(bytes, 0, bytes.length);
    }
}
