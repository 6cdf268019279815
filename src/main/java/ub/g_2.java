package ub;

public interface g_2 extends ib.b_2 {}
