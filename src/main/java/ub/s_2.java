package ub;

public interface s_2 extends ib.b_2 {}
