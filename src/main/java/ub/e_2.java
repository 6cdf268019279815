package ub;

public interface e_2 extends kotlin.Function {}
