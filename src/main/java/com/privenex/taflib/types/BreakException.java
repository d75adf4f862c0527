package com.privenex.taflib.types;

/**
 * Thrown to leave a block of steps early, e.g. when a condition for going on is not met.
 * Unchecked, so callers may catch it around code that does not declare it.
 */
public class BreakException extends RuntimeException {
    public BreakException(String message) {
        super(message);
    }
}
