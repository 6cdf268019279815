package ub;

public interface w_2 extends kotlin.Function {}
