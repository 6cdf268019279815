package ub;

public interface p_2 extends kotlin.Function {
    Object k(Object first, Object second);
}
