package ub;

public interface m_2 extends kotlin.Function {}
