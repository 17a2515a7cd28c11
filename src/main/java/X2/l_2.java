package X2;

/** kotlin.text.StringsKt: P0 = replace(oldChar, newChar). */
public final class l_2 {

    public static String P0(String text, char oldChar, char newChar) {
        return text.replace(oldChar, newChar);
    }
}
