package ub;

public interface d_2 extends ib.b_2 {}
