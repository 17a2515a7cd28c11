/*
 * Holds one value that a lambda can change and its caller can then read.
 */
package lang;

/** kotlin.jvm.internal.Ref.ObjectRef: a mutable holder a lambda can write to. */
public final class ValueRef<T> {

    public T value;
}
