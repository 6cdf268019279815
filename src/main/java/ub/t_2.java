package ub;

public interface t_2 extends ib.b_2 {}
