package ub;

public interface m_2 extends ib.b_2 {}
