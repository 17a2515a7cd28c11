/*
 * Exposes the shared immutable empty list from Collections; any add or remove on it throws
 * UnsupportedOperationException.
 */
package collections;

import java.util.Collections;
import java.util.List;

/** kotlin.collections.EmptyList: INSTANCE, the read-only empty list. */
public final class EmptyList {

    @SuppressWarnings("rawtypes")
    public static final List INSTANCE = Collections.EMPTY_LIST;
}
