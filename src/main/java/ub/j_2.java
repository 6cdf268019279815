package ub;

public interface j_2 extends ib.b_2 {}
