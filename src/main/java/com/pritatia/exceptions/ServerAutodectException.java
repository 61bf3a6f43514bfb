/*
 * Checked exception; ClientView shows a server autodetection error popup when caught.
 */
package com.pritatia.exceptions;

public class ServerAutodectException extends Exception {
    private static final long serialVersionUID = 1247209653115832751L;
}
