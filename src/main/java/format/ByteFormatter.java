/*
 * Formats one boxed Byte as two upper-case hex digits, so a MAC address can be joined byte by
 * byte.
 */
package format;

import kotlin.jvm.functions.Function1;

/**
 * R8-merged Kotlin lambda (Function1) of the kind given. Only kind 20 is used: a byte of a MAC
 * address as two upper-case hex digits ("%02X".format(byte)).
 */
public final class ByteFormatter implements Function1 {

    public final int kind;

    public ByteFormatter(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object obj) {
        // kind is not consulted. A negative byte such as -1 prints as FF, and an argument that is
        // not a Byte throws ClassCastException.
        return String.format("%02X", (Byte) obj);
    }
}
