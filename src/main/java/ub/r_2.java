package ub;

public interface r_2 extends kotlin.Function {}
