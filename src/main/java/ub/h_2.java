package ub;

public interface h_2 extends ib.b_2 {}
