package app.media.scan;

import java.util.Set;

/**
 * Fixed set of integer error codes classed as recoverable.
 */
public abstract class RecoverableErrors {
    public static final Set recoverableErrorCodes = a0.h_2.U(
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
