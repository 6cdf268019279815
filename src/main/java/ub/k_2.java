package ub;

public interface k_2 extends kotlin.Function {}
