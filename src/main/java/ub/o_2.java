package ub;

public interface o_2 extends ib.b_2 {}
