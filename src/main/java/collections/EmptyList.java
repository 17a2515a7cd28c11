package collections;

import java.util.List;

/** kotlin.collections.EmptyList: INSTANCE, the same read-only empty list as F2.q_2.i. */
public final class EmptyList {

    @SuppressWarnings("rawtypes")
    public static final List INSTANCE = F2.q_2.i;
}
