/*
 * Unchecked exception that carries only a message.
 */
package com.solrinia.core.helper;

public class SuperNotCalledException extends RuntimeException {
    public SuperNotCalledException(String msg) {
        super(msg);
    }
}
