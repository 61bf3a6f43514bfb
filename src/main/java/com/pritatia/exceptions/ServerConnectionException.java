/*
 * Checked exception carrying only a serialization version identifier.
 */
package com.pritatia.exceptions;

public class ServerConnectionException extends Exception {
    private static final long serialVersionUID = -8901950736896975601L;
}
