package Q2;

/** kotlin.jvm.functions.Function0: a() = invoke(). */
public interface a_2 {

    Object a();
}
