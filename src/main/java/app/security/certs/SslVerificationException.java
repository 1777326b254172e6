/*
 * Checked exception with no fields, signalling that no server certificate matched a pinned one.
 */
package app.security.certs;

public class SslVerificationException extends Exception {}
