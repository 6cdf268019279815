package ub;

public interface r_2 extends ib.b_2 {}
