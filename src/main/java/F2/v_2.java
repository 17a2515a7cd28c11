package F2;

import java.util.AbstractList;
import java.util.List;

/** kotlin.collections.ReversedListReadOnly (asReversed): a read-only view of a list in reverse order. */
public final class v_2<T> extends AbstractList<T> {

    private final List<T> delegate;

    public v_2(List<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public T get(int index) {
        int lastIndex = delegate.size() - 1;
        if (index < 0 || index > lastIndex) {
            throw new IndexOutOfBoundsException("Element index " + index + " must be in range [0.." + lastIndex + "].");
        }
        return delegate.get(lastIndex - index);
    }
}
