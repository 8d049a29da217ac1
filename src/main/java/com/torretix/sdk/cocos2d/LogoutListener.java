package com.torretix.sdk.cocos2d;

/**
 * Implemented by a cocos2d game to hear that the session was cleared.
 */
public interface LogoutListener {
    void onLogoutResult();
}
