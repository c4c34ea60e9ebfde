/*
 * Declares the receipt protocol; DEFAULT is its only value, stored by name.
 */
package io.pelvilin.clientdata.message;

public enum ReceiptProtocol {
    DEFAULT
}
