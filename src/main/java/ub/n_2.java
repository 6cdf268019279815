package ub;

public interface n_2 extends kotlin.Function {}
