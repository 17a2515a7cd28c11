package F2;

import java.util.Collections;
import java.util.List;

/** kotlin.collections.EmptyList: i = the read-only empty list. */
public final class q_2 {

    @SuppressWarnings("rawtypes")
    public static final List i = Collections.EMPTY_LIST;
}
