/*
 * Stand-in for the EmailSSO library's exception (see EmailSSO): raised when an address is invalid
 * or the mail cannot be sent.
 */
package com.northgatearinso.proiv.sso.email;

public class EmailSSOException extends Exception {
    private static final long serialVersionUID = 1L;

    public EmailSSOException(String message) {
        super(message);
    }
}
