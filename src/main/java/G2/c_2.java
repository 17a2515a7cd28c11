package G2;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.RandomAccess;

/** kotlin.collections.builders.ListBuilder (buildList): a list that is filled, then made read-only by build(). */
public final class c_2<E> extends AbstractList<E> implements RandomAccess {

    private final ArrayList<E> elements;
    private boolean isReadOnly;

    public c_2(int initialCapacity) {
        this.elements = new ArrayList<>(initialCapacity);
    }

    public List<E> build() {
        checkIsMutable();
        isReadOnly = true;
        return this;
    }

    @Override
    public boolean add(E element) {
        checkIsMutable();
        modCount++;
        return elements.add(element);
    }

    @Override
    public E get(int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }

    private void checkIsMutable() {
        if (isReadOnly) {
            throw new UnsupportedOperationException();
        }
    }
}
