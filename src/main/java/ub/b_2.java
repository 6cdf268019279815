package ub;

public interface b_2 extends kotlin.Function {}
