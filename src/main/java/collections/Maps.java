/*
 * An empty array gives the immutable empty map; otherwise a LinkedHashMap keeps keys in
 * first-insertion order.
 */
package collections;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import base.Pair;

/** kotlin.collections.MapsKt: mapOf(vararg pairs), in insertion order. */
public final class Maps {

    public static Map<Object, Object> mapOf(Pair[] pairs) {
        if (pairs.length == 0) {
            return Collections.emptyMap();
        }
        Map<Object, Object> map = new LinkedHashMap<>();
        for (Pair pair : pairs) {
            // A duplicate key keeps its first position but takes the value of the later pair.
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
