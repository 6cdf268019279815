package ub;

public interface c_2 extends ib.b_2 {}
