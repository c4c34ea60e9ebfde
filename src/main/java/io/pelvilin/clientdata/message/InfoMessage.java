/*
 * Declares a public class in the message package with no members.
 */
package io.pelvilin.clientdata.message;

public class InfoMessage {
}
