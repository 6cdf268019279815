package ub;

public interface v_2 extends kotlin.Function {}
