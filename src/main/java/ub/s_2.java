package ub;

public interface s_2 extends kotlin.Function {}
