package F2;

import java.util.AbstractCollection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/** kotlin.collections.ArrayDeque: a double-ended queue; k = size. */
public final class g<E> extends AbstractCollection<E> {

    public int k;

    private final LinkedList<E> elements = new LinkedList<>();

    public void addFirst(E element) {
        elements.addFirst(element);
        k++;
    }

    public void addLast(E element) {
        elements.addLast(element);
        k++;
    }

    public E removeFirst() {
        if (k == 0) {
            throw new NoSuchElementException("ArrayDeque is empty.");
        }
        k--;
        return elements.removeFirst();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(elements).iterator();
    }

    @Override
    public int size() {
        return k;
    }
}
