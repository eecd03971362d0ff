package bea.jolt.pool;

/** Stand-in: Oracle Jolt can't be had here. */
public class Transaction {
}
