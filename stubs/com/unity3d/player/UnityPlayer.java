/*
 * Stand-in for the Unity engine's UnityPlayer (the engine is not part of this project): it records
 * each message sent to a Unity object, in order, and logs it.
 */
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

	/** Each message as { object, method, text }, oldest first. */
	public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

	public static void UnitySendMessage(String obj, String method, String msg) {
		Log.i("Unity", obj + "." + method + "(" + msg + ")");
		messages.add(new String[] { obj, method, msg });
	}
}
