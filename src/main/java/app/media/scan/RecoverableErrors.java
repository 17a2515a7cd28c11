/*
 * Holds one static set of six integer error codes, built once at class load and shared by all
 * readers.
 */
package app.media.scan;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class RecoverableErrors {
    public static final Set recoverableErrorCodes = SetsKt.setOf(
            new Integer[]{
                    1,
                    2,
                    3,
                    4,
                    5,
                    29
            }
    );
}
