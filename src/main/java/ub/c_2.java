package ub;

public interface c_2 extends kotlin.Function {}
