package collections;

/** kotlin.collections.ArraysKt: joinToString(ByteArray, separator, transform) with no prefix, postfix or limit (CollectionUtils.joinToString over the boxed bytes). */
public final class FreezeAction {

    public static String joinToString(byte[] array, CharSequence separator, Q2.l_2 transform) {
        java.util.List<Byte> elements = new java.util.ArrayList<>(array.length);
        for (byte element : array) elements.add(element);
        return CollectionUtils.joinToString(elements, separator, "", "", transform, 0);
    }
}
