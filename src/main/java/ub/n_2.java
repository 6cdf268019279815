package ub;

public interface n_2 extends ib.b_2 {}
