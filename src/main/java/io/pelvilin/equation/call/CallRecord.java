/*
 * Declares a public class in the call package with no members.
 */
package io.pelvilin.equation.call;

public class CallRecord {
}
