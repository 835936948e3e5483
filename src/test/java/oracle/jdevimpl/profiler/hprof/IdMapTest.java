/*
 * Checks that IdMap returns each of 5000 values put under ids spaced 8 apart, for both 4- and
 * 8-byte ids, and null for an id never put.
 */
package oracle.jdevimpl.profiler.hprof;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class IdMapTest {

    @Test
    void getsWhatWasPutPastTheFirstRehash() {
        for (int idLength : new int[] {4, 8}) {
            IdMap map = new IdMap(idLength);
            for (int i = 1; i <= 5000; i++) {
                map.put(0x10000L + 8L * i, "v" + i);
            }
            for (int i = 1; i <= 5000; i++) {
                assertEquals("v" + i, map.get(0x10000L + 8L * i));
            }
            // 0x10004 falls between the keys, which step by 8 from 0x10008.
            assertNull(map.get(0x10004L));
        }
    }

    @Test
    void getsSignExtendedIdsPastTheFirstRehash() {
        for (int idLength : new int[] {4, 8}) {
            IdMap map = new IdMap(idLength);
            for (int i = 1; i <= 5000; i++) {
                // Negative ids from -8 down to -40000, for both id lengths.
                map.put(-8L * i, "v" + i);
            }
            for (int i = 1; i <= 5000; i++) {
                assertEquals("v" + i, map.get(-8L * i));
            }
        }
    }
}
