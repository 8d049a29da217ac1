package com.torretix.sdk.cocos2d;

/**
 * Implemented by a cocos2d game to receive a Google purchase's State, trade id and the game's own
 * order id (extraData).
 */
public interface GooglePaymentListener {
    void onGooglePaymentResult(String state, String tradeId, String extraData);
}
