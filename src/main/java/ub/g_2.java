package ub;

public interface g_2 extends kotlin.Function {}
