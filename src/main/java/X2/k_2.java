package X2;

/** kotlin.text.StringsKt: M0 = toLongOrNull (radix 10). */
public final class k_2 {

    // Long.parseLong accepts exactly what toLongOrNull accepts: an optional sign, then at least
    // one digit (Character.digit), without overflow.
    public static Long M0(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
