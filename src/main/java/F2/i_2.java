package F2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/** kotlin.collections.CollectionsKt: d0 = first(Iterable), e0 = first(List), g0 = getOrNull, h0 = joinToString, i0 = sortedWith, l0 = toList. */
public final class i_2 {

    public static <T> T d0(Iterable<T> iterable) {
        if (iterable instanceof List) {
            return e0((List<T>) iterable);
        }
        Iterator<T> iterator = iterable.iterator();
        if (!iterator.hasNext()) {
            throw new NoSuchElementException("Collection is empty.");
        }
        return iterator.next();
    }

    public static <T> T e0(List<T> list) {
        if (list.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        return list.get(0);
    }

    public static <T> T g0(int index, List<T> list) {
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    /**
     * joinToString with limit -1 (no truncation). Each bit of mask puts a parameter back to its
     * default: 1 separator ", ", 2 prefix "", 4 postfix "", 32 transform null.
     */
    public static String h0(Iterable<?> iterable, CharSequence separator, CharSequence prefix, CharSequence postfix,
            Q2.l_2 transform, int mask) {
        if ((mask & 1) != 0) separator = ", ";
        if ((mask & 2) != 0) prefix = "";
        if ((mask & 4) != 0) postfix = "";
        if ((mask & 32) != 0) transform = null;
        StringBuilder buffer = new StringBuilder();
        buffer.append(prefix);
        int count = 0;
        for (Object element : iterable) {
            if (++count > 1) buffer.append(separator);
            buffer.append(transform != null ? (CharSequence) transform.b_3(element) : String.valueOf(element));
        }
        buffer.append(postfix);
        return buffer.toString();
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> i0(Iterable<T> iterable, Comparator<? super T> comparator) {
        if (iterable instanceof Collection) {
            if (((Collection<T>) iterable).size() <= 1) {
                return l0(iterable);
            }
            T[] array = (T[]) ((Collection<T>) iterable).toArray();
            Arrays.sort(array, comparator);
            return Arrays.asList(array);
        }
        List<T> list = new ArrayList<>();
        for (T element : iterable) list.add(element);
        list.sort(comparator);
        return list;
    }

    public static <T> List<T> l0(Iterable<T> iterable) {
        if (iterable instanceof Collection) {
            Collection<T> collection = (Collection<T>) iterable;
            switch (collection.size()) {
                case 0:
                    return Collections.emptyList();
                case 1:
                    return Collections.singletonList(iterable instanceof List ? ((List<T>) iterable).get(0) : iterable.iterator().next());
                default:
                    return new ArrayList<>(collection);
            }
        }
        List<T> list = new ArrayList<>();
        for (T element : iterable) list.add(element);
        switch (list.size()) {
            case 0:
                return Collections.emptyList();
            case 1:
                return Collections.singletonList(list.get(0));
            default:
                return list;
        }
    }
}
