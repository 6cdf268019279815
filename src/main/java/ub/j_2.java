package ub;

public interface j_2 extends kotlin.Function {}
