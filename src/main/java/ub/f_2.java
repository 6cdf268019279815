package ub;

public interface f_2 extends kotlin.Function {}
