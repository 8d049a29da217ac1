package com.torretix.sdk.cocos2d;

/**
 * Implemented by a cocos2d game to receive a card purchase's State and trade id.
 */
public interface PaymentListener {
    void onPaymentResult(String state, String tradeId);
}
