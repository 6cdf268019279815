package ub;

public interface p_2 extends ib.b_2 {
    Object k(Object first, Object second);
}
