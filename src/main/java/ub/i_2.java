package ub;

public interface i_2 extends ib.b_2 {}
