/*
 * Declares a public class in the draft package with no members.
 */
package io.pelvilin.clientdata.draft;

public class DraftRecord {
}
