/*
 * Checks IdToIdMap on 50000 ids spaced 16 apart, from a capacity of 10. Lookups are made only
 * after buildHashMap. Every 997th id must yield class i % 100 + 1 in the high and object i + 1 in
 * the low 32 bits.
 */
package oracle.jdevimpl.profiler.hprof;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IdToIdMapTest {

    @Test
    void mapsHprofIdsToClassAndObjectIdsAcrossSegments() {
        // more entries than one SegLongArray segment holds, from a small start
        IdToIdMap map = new IdToIdMap(10);
        int n = 50000;
        for (int i = 0; i < n; i++) {
            map.add(0x7f0000000L + 16L * i, i % 100 + 1, i + 1);
        }
        map.buildHashMap();

        assertEquals(n, map.size());
        for (int i = 0; i < n; i += 997) {
            long id = 0x7f0000000L + 16L * i;
            assertTrue(map.contains(id));
            // For i = 997 this is class 98 and object 998.
            assertEquals((long)(i % 100 + 1) << 32 | (i + 1), map.get(id));
        }
        // 0x7f0000008 lies between the first two ids, so contains is false and get throws.
        assertFalse(map.contains(0x7f0000008L));
        assertThrows(IllegalStateException.class, () -> map.get(0x7f0000008L));
    }
}
