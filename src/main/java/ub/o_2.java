package ub;

public interface o_2 extends kotlin.Function {}
