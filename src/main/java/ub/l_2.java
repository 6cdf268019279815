package ub;

public interface l_2 extends ib.b_2 {
    Object a(Object input);
}
