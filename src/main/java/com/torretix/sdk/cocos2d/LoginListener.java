package com.torretix.sdk.cocos2d;

/**
 * Implemented by a cocos2d game to receive the login result: State "1" with the member's ids, or
 * "-11" when the member canceled.
 */
public interface LoginListener {
    void onLoginResult(String state, String uid, String aid, String otp);
}
