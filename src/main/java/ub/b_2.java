package ub;

public interface b_2 extends ib.b_2 {}
