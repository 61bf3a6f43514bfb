/*
 * Checked exception that ClientView catches around client startup and answers with a dialog.
 */
package com.pritatia.exceptions;

public class ClientStartupException extends Exception {
    private static final long serialVersionUID = -1562184282702758787L;
}
