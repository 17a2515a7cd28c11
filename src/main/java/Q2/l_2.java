package Q2;

/** kotlin.jvm.functions.Function1: b_3(p) = invoke(p). */
public interface l_2 {

    Object b_3(Object obj);
}
