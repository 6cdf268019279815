package ub;

public interface f_2 extends ib.b_2 {}
