package C2;

/** R8-outlined Kotlin code: f, g, h = data-class hashCode steps (g hashes a null value as 0), j and k = string templates, n = the end of a toString. */
public final class g {

    public static int f(int value, int hash, int multiplier) {
        return (Integer.hashCode(value) + hash) * multiplier;
    }

    public static int g(int hash, int multiplier, Object value) {
        return (java.util.Objects.hashCode(value) + hash) * multiplier;
    }

    public static int h(long value, int hash, int multiplier) {
        return (Long.hashCode(value) + hash) * multiplier;
    }

    public static String j(String text, int value) {
        return text + value;
    }

    public static String k(String before, int value, String after) {
        return before + value + after;
    }

    public static String n(StringBuilder builder, String value, String end) {
        builder.append(value);
        builder.append(end);
        return builder.toString();
    }
}
