package ub;

public interface a_2 extends kotlin.Function {
    Object b();
}
