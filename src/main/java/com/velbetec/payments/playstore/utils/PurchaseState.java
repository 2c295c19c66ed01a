package com.velbetec.payments.playstore.utils;

public enum PurchaseState {
    PURCHASED, CANCELED, REFUNDED, NOT_VERIFIED;

    // Converts from an ordinal value in the PurchaseState enum to a
    // PurchaseState object.
    public static PurchaseState valueOf(int index) {
        PurchaseState[] values = PurchaseState.values();
        if (index < 0 || index >= values.length) {
            return CANCELED;
        }
        return values[index];
    }
}
