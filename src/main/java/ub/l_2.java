package ub;

public interface l_2 extends kotlin.Function {
    Object a(Object input);
}
