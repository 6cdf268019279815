package ub;

public interface d_2 extends kotlin.Function {}
