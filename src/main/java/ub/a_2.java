package ub;

public interface a_2 extends ib.b_2 {
    Object b();
}
