package oracle.jdeveloper.profiler.jvmti;

import java.io.IOException;
import java.util.ArrayList;

import oracle.jdevimpl.profiler.hprof.BufferedFileDataInput;

/**
 * Reads the events of a profiler snapshot (.opi) file and hands each
 * to the registered handlers.
 */
public class Events {

    /**
     * Magic number at the head of an older snapshot file.
     */
    public static final byte[] SNAPSHOT_MAGIC = {'O', 'J', 'P', 'S'};

    /**
     * Magic number at the head of a snapshot (.opi) file.
     */
    public static final byte[] SNAPSHOT_NEW_MAGIC = {'O', 'J', 'P', 'I'};

    /**
     * Event code of a reference from one object to another.
     */
    public static final byte OBJECT_REFERENCE = 19;

    /**
     * Event code that gives an unknown object its class and object ID.
     */
    public static final byte DEFINE_UNKNOWN_OBJECT = 20;

    /**
     * Stop code that matches no event: read to the end of the file.
     */
    private static final int NO_EVENT = 0x100;

    /**
     * Handlers of the events, one method per event type; each does
     * nothing until a subclass overrides it.
     */
    public static class SpecificHandlers {
        public void handleEvent(byte eventCode, ObjectReferenceEvent event)
            throws IOException {
        }

        public void handleEvent(byte eventCode, DefineUnknownObject event)
            throws IOException {
        }
    }

    /**
     * A reference from object (fromClass, fromObject) to object
     * (toClass, toObject) of the given size.
     */
    public static class ObjectReferenceEvent {
        public int fromClass;
        public int fromObject;
        public int toClass;
        public int toObject;
        public long size;
        public byte refKind;
        public int index;
    }

    /**
     * The unknown object (class 0, oldID) is object
     * (newClassID, newObjectID).
     */
    public static class DefineUnknownObject {
        public int oldID;
        public int newClassID;
        public int newObjectID;
    }

    private ArrayList<SpecificHandlers> handlers =
        new ArrayList<SpecificHandlers>();

    public void addEventHandler(SpecificHandlers handler) {
        handlers.add(handler);
    }

    /**
     * Reads the events up to the event of the given code, which is read
     * no further than its code.
     */
    public void readUntilEvent(BufferedFileDataInput in, byte code)
        throws IOException {
        readEvents(in, code);
    }

    /**
     * Reads the events to the end of the file.
     */
    public void readFully(BufferedFileDataInput in) throws IOException {
        readEvents(in, NO_EVENT);
    }

    private void readEvents(BufferedFileDataInput in, int stopCode)
        throws IOException {
        while (in.getByteBuffer().hasRemaining()) {
            byte code = in.readByte();
            if (code == stopCode) {
                return;
            }
            switch (code) {
                case OBJECT_REFERENCE: {
                    ObjectReferenceEvent event = new ObjectReferenceEvent();
                    long from = in.readLong();
                    long to = in.readLong();
                    event.fromClass = (int)(from >> 32);
                    event.fromObject = (int)from;
                    event.toClass = (int)(to >> 32);
                    event.toObject = (int)to;
                    event.size = in.readLong();
                    event.refKind = in.readByte();
                    event.index = in.readInt();
                    for (SpecificHandlers handler : handlers) {
                        handler.handleEvent(code, event);
                    }
                    break;
                }
                case DEFINE_UNKNOWN_OBJECT: {
                    DefineUnknownObject event = new DefineUnknownObject();
                    event.oldID = in.readInt();
                    event.newClassID = in.readInt();
                    event.newObjectID = in.readInt();
                    for (SpecificHandlers handler : handlers) {
                        handler.handleEvent(code, event);
                    }
                    break;
                }
                default:
                    throw new IOException("Unknown event code " + code);
            }
        }
    }
}
