package oracle.jdevimpl.profiler.io;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Catalog at the end of an .opr file: where its sections start and its
 * use cases.
 */
public class Catalog {
    long dashboardStart;
    long dictionaryStart;
    long configurationStart;
    ArrayList<UseCase> useCases = new ArrayList<UseCase>();

    public void addUseCase(UseCase useCase) {
        useCases.add(useCase);
    }

    public void setStarts(long dashboardStart, long dictionaryStart,
                          long configurationStart) {
        this.dashboardStart = dashboardStart;
        this.dictionaryStart = dictionaryStart;
        this.configurationStart = configurationStart;
    }

    public void write(DataOutput out) throws IOException {
        out.writeLong(dashboardStart);
        out.writeLong(dictionaryStart);
        out.writeLong(configurationStart);
        out.writeInt(useCases.size());
        for (UseCase useCase : useCases) {
            useCase.write(out);
        }
    }

    /**
     * Ends a catalog of the given length: -length, then length.
     */
    public static void writeLength(DataOutput out, int length)
        throws IOException {
        out.writeInt(-length);
        out.writeInt(length);
    }
}
