package ub;

public interface u_2 extends ib.b_2 {}
