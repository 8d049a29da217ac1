/*
 * Static entry points for clipboard, installed-package, root and emulator queries, sharing one
 * stored Context. InitCodAndroidPlugin must run first: it stores the Context and builds the
 * PhoneInfo that GetRooted and GetIsImitator read.
 */
package com.cyrero.AndroidPlugin;

import android.content.Context;
import android.content.pm.PackageManager;

public class AndroidPlugin
{
	
	private static Context mContext = null;
	/**
	 * Looking up the package info succeeds only if the package exists, and NameNotFoundException
	 * means it is not installed.
	 */
	private boolean isAppInstalled(String packageName)
	{
		PackageManager pm = mContext.getPackageManager();
		boolean installed = false;
		try
		{
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e)
		{
			installed = false;
		}
	
		return installed;
	}

	private static PhoneInfo mPhoneInfo;
	private static void InitPhoneInfo() 		
	{
		mPhoneInfo = new PhoneInfo();
		mPhoneInfo.SetContext(mContext);
	}

	public static void InitCodAndroidPlugin(Context cotx)
	{
		mContext = cotx;
		InitPhoneInfo();

	}
	
	
	public static void SetClipboardStr(String copyStr)
	{
		ClipboardPlugin.SetTextToClipboard(mContext,copyStr);                	
	}
	
	public static Object GetIsInstallApp(String packageName)
	{
		return new AndroidPlugin().isAppInstalled(packageName);
	}
	
	public static Object GetClipboardStr()
	{
		// The reader relies on the clipboard manager that SetClipboardStr stores, so this returns
		// an empty string until a string has been set.
		ClipboardPlugin clipboardPlugin = new ClipboardPlugin();		
		return String.valueOf(clipboardPlugin.GetTextFromClipboard());
	}
	
	public static Object GetRooted()
	{
		return String.valueOf(mPhoneInfo.Rooted());
	}
	
	public static Object GetIsImitator()
	{
		return mPhoneInfo.GetEmulator();
	}	
}
