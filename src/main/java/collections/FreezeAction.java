package collections;

/** kotlin.collections.ArraysKt: joinToString(ByteArray, separator, transform) with no prefix, postfix or limit. */
public final class FreezeAction {

    public static String joinToString(byte[] array, CharSequence separator, Q2.l_2 transform) {
        StringBuilder buffer = new StringBuilder();
        int count = 0;
        for (byte element : array) {
            if (++count > 1) buffer.append(separator);
            buffer.append(transform != null ? (CharSequence) transform.b_3(element) : String.valueOf(element));
        }
        return buffer.toString();
    }
}
