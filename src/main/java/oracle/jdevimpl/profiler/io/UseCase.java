package oracle.jdevimpl.profiler.io;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A use case of a snapshot: what was recorded, when, and where its
 * records start in the .opr file.
 */
public class UseCase {
    int kind;
    long startTime;
    String name;
    int index;
    long offset;
    public long duration;

    /**
     * @param kind Kind of use case, as written after its start time.
     * @param startTime Start time in milliseconds.
     * @param name Name shown for the use case.
     * @param index Index of the use case in the snapshot.
     * @param offset File offset of the use case's first record.
     */
    public UseCase(int kind, long startTime, String name, int index,
                   long offset) {
        this.kind = kind;
        this.startTime = startTime;
        this.name = name;
        this.index = index;
        this.offset = offset;
    }

    void write(DataOutput out) throws IOException {
        out.writeInt(kind);
        out.writeLong(startTime);
        out.writeLong(duration);
        out.writeUTF(name);
        out.writeInt(index);
        out.writeLong(offset);
    }
}
