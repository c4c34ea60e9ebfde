package io.pelvilin.clientdata.message;

/**
 * Receipt kinds; each value is the proto receipt type number plus one.
 */
public enum ReceiptType {
    DELIVERY(1), READ(2), VIEWED(3);

    private final int value;

    ReceiptType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Maps a stored number back: 2 gives READ, while 0 or 4 throws.
     */
    public static ReceiptType valueOf(int value) {
        for (ReceiptType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("No receipt type " + value);
    }
}
