package ub;

public interface t_2 extends kotlin.Function {}
