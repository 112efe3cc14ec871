/*
 * Checks ObjectLongHashMap against map rules in one test: colliding keys, update after removal,
 * missing-key lookups, growth past 50 entries, a null key, order-independent equals and hashCode,
 * a Java serialization round trip, and both text forms.
 */
package app.collections.primitive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectLongHashMapTest {

    /**
     * Keys whose hashes collide, so they share a probe chain.
     */
    static final class Key implements java.io.Serializable {
        /**
         * Only n takes part in equals, so Key(1) and Key(2) are distinct keys that share the hash
         * 7.
         */
        final int n;

        Key(int n) {
            this.n = n;
        }

        @Override
        public int hashCode() {
            return 7;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key && ((Key) o).n == n;
        }

        @Override
        public String toString() {
            return "k" + n;
        }
    }

    @Test
    public void mapRules() throws Exception {
        ObjectLongHashMap<Object> map = new ObjectLongHashMap<>();
        Key a = new Key(1), b = new Key(2);
        map.put(a, 10);
        map.put(b, 20);
        // Removing a leaves b behind it on the same probe chain, so the next put must find b and
        // update it rather than insert a second copy; the size of 1 checks this.
        map.removeKey(a);
        map.put(b, 21);
        assertEquals(1, map.size());
        assertEquals(21, map.get(b));
        assertFalse(map.containsKey(a));
        assertEquals(-1, map.getOrDefault(a, -1));
        // get on a missing key throws IllegalStateException, while getOrDefault returns the given
        // default.
        assertThrows(IllegalStateException.class, () -> map.get(a));

        for (int i = 0; i < 50; i++) {
            map.put("s" + i, i);
        }
        map.put(null, 99);
        // 50 strings, plus b, plus the null key make 52.
        assertEquals(52, map.size());
        assertEquals(49, map.get("s49"));
        assertEquals(99, map.get(null));

        ObjectLongHashMap<Object> other = new ObjectLongHashMap<>();
        // Inserting in reverse order shows that equals and hashCode do not depend on insertion
        // order.
        for (int i = 49; i >= 0; i--) {
            other.put("s" + i, i);
        }
        other.put(null, 99);
        other.put(b, 21);
        assertEquals(map, other);
        assertEquals(map.hashCode(), other.hashCode());
        other.put(b, 22);
        assertNotEquals(map, other);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(map);
        }
        // The deserialized copy must equal the original, including the null key and the colliding
        // key.
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(map, copy);

        ObjectLongHashMap<String> small = new ObjectLongHashMap<>();
        small.put("x", 1);
        assertEquals("{x=1}", small.toString());
        StringBuilder values = new StringBuilder();
        // appendTo writes only the values between the given prefix and suffix, so the single value
        // 1 gives "<1>".
        small.appendTo(values, "<", ";", ">");
        assertTrue(values.toString(), values.toString().equals("<1>"));
    }
}
