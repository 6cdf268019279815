package ub;

public interface k_2 extends ib.b_2 {}
