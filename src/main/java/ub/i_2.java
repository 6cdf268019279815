package ub;

public interface i_2 extends kotlin.Function {}
