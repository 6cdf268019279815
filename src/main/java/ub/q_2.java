package ub;

public interface q_2 extends kotlin.Function {
    Object h(Object first, Object second, Object third);
}
