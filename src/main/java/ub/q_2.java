package ub;

public interface q_2 extends ib.b_2 {
    Object h(Object first, Object second, Object third);
}
