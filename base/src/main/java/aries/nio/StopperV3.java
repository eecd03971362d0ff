package aries.nio;

/**
 * The stopper of a client connection (ByteStreamClient).
 */
public interface StopperV3 extends Stopper {
}
