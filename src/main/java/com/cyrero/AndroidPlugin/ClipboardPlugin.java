package com.cyrero.AndroidPlugin;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Static clipboard helpers for Unity. The reader depends on state that SetTextToClipboard leaves
 * behind.
 */
public class ClipboardPlugin extends UnityPlayerActivity	
{
	
	public static String mCopyStr;
	public static ClipboardManager mClipboard = null;
	
	public static Handler mHandler;
	
	/**
	 * Threads without a looper get one prepared so the Handler can be built, and only that looper
	 * is quit again. This call also stores mClipboard, which the reader needs.
	 */
	public static void SetTextToClipboard(Context cotx,String str)
	{		
		boolean prepared = Looper.myLooper() == null;
		if (prepared)
		{
			Looper.prepare();
		}
		mHandler = new Handler();	
		mClipboard = (ClipboardManager) cotx.getSystemService(Context.CLIPBOARD_SERVICE); 
		ClipData textCd = ClipData.newPlainText("data", str);
		mClipboard.setPrimaryClip(textCd);
		if (prepared)
		{
			mHandler.getLooper().quit();
		}
		
	}
	
	/**
	 * Returns "" until SetTextToClipboard has run once, or when the primary clip is not plain
	 * text. Only the first item is read.
	 */
	public String GetTextFromClipboard()
	{				
		mCopyStr ="";
		
    	if ((mClipboard != null) && (mClipboard.hasPrimaryClip())) 
    	{
            if (mClipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) 
            {
                // 當ClipData包含純文字數據的情況
                ClipData.Item item = mClipboard.getPrimaryClip().getItemAt(0);
                mCopyStr = item.getText().toString();                	                	
            }
    	}

        return mCopyStr;
	}
	
}
