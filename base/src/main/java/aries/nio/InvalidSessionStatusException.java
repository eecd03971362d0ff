package aries.nio;

public class InvalidSessionStatusException extends Exception {
}
