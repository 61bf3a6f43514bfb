/*
 * Checked exception; ClientView shows an IP autodetection error popup when caught.
 */
package com.pritatia.exceptions;

public class IPAutodectException extends Exception {
    private static final long serialVersionUID = -1088656826112359851L;
}
