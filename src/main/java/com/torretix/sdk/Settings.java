package com.torretix.sdk;

/**
 * SDK switches and server addresses. Not final: a game points them at its own server before it
 * calls the SDK.
 */
public class Settings {

	public static boolean IsSecFacebookID = false;
	public static String FB_Sec_Id = null;
	public static boolean IsFloatMenuOpen = true;
	public static boolean IsCasino = false;
	public static boolean IsCanInvite = true;

	// base64 RSA public key of the game's Google Play listing
	public static String PUBLIC_KEY = "";

	public static String MEMBER_LOGIN_URL = "https://sdk.gameportal.example/api/Member/Login";
	public static String MEMBER_RE_LOGIN_URL = "https://sdk.gameportal.example/api/Member/ReLogin";
	public static String MEMBER_IS_INVITED_URL = "https://sdk.gameportal.example/api/Member/IsInvited";
	public static String MEMBER_INVITE_URL = "https://sdk.gameportal.example/api/Member/Invite";
	public static String CHECK_GAME_MAINTAIN_URL = "https://sdk.gameportal.example/api/Game/Maintain";
	public static String GOOGLE_TradeInitial_URL = "https://sdk.gameportal.example/api/Google/TradeInitial";
	public static String GOOGLE_CONFIRM_URL = "https://sdk.gameportal.example/api/Google/Confirm";
	public static String PURCHASE_URL = "https://sdk.gameportal.example/Payment/Card";
	public static String PURCHASE_RETURN_URL = "https://sdk.gameportal.example/Payment/Return";
	public static String ANN_URL = "https://sdk.gameportal.example/Game/Announcement";
	public static String DISCUSS_URL = "https://sdk.gameportal.example/Game/Discussion";
	public static String CASINO_BOARD_URL = "https://sdk.gameportal.example/Game/CasinoBoard";
}
