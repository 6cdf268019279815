package ub;

public interface w_2 extends ib.b_2 {}
