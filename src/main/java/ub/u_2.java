package ub;

public interface u_2 extends kotlin.Function {}
