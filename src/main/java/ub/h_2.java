package ub;

public interface h_2 extends kotlin.Function {}
