package R2;

/** kotlin.jvm.internal.FunctionReferenceImpl: base of a function reference (arity, owner, name, JVM signature). */
public abstract class e_2 {

    public final int arity;
    public final Class owner;
    public final String name;
    public final String signature;

    public e_2(int arity, Class owner, String name, String signature) {
        this.arity = arity;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
    }
}
