package ub;

public interface e_2 extends ib.b_2 {}
