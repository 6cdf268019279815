package ub;

public interface v_2 extends ib.b_2 {}
