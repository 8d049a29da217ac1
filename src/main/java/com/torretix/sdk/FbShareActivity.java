/*
 * Shows a Facebook share dialog for one link and reports the outcome to the Unity object
 * E758SDKController as FBShareOk or FBShareFaild before finishing. Field defaults are replaced by
 * Intent extras whenever extras exist. onActivityResult turns RESULT_OK and RESULT_CANCELED into
 * messages, and the remaining lifecycle overrides only call super.
 */
package com.torretix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.unity3d.player.UnityPlayer;

public class FbShareActivity extends Activity
{
	String appId = "YOUR_FACEBOOK_APP_ID";	
	Activity mActivity;
	ShareDialog shareDialog;
	
	String ShareMessage = "FunZone \u514d\u8cbb\u4e00\u8d77\u73a9\u3001\u514d\u8cbb\u9818\u865b\u5bf6\u3001\u514d\u8cbb\u62ff\u734e\u52f5\uff0c\u9084\u80fd\u9806\u624b\u7d2f\u7a4d\u9ede\u6578\uff01\uff1f\u54ea\u6709\u9019\u9ebc\u597d\u5eb7\u7684\u4e8b\uff1f";
	String ShareName = "FunZone \u4e00\u8d77\u73a9\u5427";
	String ShareCaption = "\u73a9\u904a\u6232\u3001\u7d22\u865b\u5bf6\u3001\u770b\u653b\u7565\u3001\u89e3\u4efb\u52d9\u62ff\u734e\u52f5";
	String ShareLink = "https://play.google.com/store/apps/details?id=com.example.funzone";
	String ShareIcon = "http://image.funzone.example/cpi/icon/funzone.png";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mActivity = this;

		Bundle bundle = this.getIntent().getExtras();
		// When any bundle is present, every field is overwritten and absent keys become empty
		// strings. A caller passing only ShareLink therefore gets an empty message, name and
		// caption rather than the defaults.
		if (bundle != null)
		{
			appId = bundle.getString("appId","");
			ShareMessage = bundle.getString("ShareMessage","");
			ShareName = bundle.getString("ShareName","");
			ShareCaption = bundle.getString("ShareCaption","");
			ShareLink = bundle.getString("ShareLink","");
			ShareIcon = bundle.getString("ShareIcon","");
		}
		
		// The SDK must be initialised before the ShareDialog below is constructed.
		FacebookSdk.sdkInitialize(getApplicationContext());
		
		shareDialog = new ShareDialog(this);
		
        // ShareCaption becomes the title, ShareMessage the description and ShareIcon the image
        // URL, while ShareName is not used in the content.
        ShareLinkContent content = new ShareLinkContent.Builder()
        .setContentUrl(Uri.parse(ShareLink))
        .setContentTitle(ShareCaption)
        .setContentDescription(ShareMessage)
        .setImageUrl(Uri.parse(ShareIcon))
        .build();

	    // When no dialog can be shown, Unity gets FBShareFaild and the activity closes at once, so
	    // onActivityResult does not run.
	    if (ShareDialog.canShow(ShareLinkContent.class))
	    {
			Log.d("E758","Prepare show dialog");
		    shareDialog.show(content,ShareDialog.Mode.AUTOMATIC);
	    }
	    else
	    {
			Log.d("E758","can't Show Dialog");
			UnityPlayer.UnitySendMessage("E758SDKController","FBShareFaild","can't Show Dialog");
			finish();
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent intent)
	{
	    super.onActivityResult(requestCode, resultCode, intent);
	    
	    try
	    {
		    // Result codes other than OK and CANCELED send nothing. The finally block finishes the
		    // activity in every case, even when UnitySendMessage throws.
		    if (resultCode == RESULT_OK)
			{
				UnityPlayer.UnitySendMessage("E758SDKController","FBShareOk","");
			}
	    	else if (resultCode == RESULT_CANCELED)
			{
				UnityPlayer.UnitySendMessage("E758SDKController","FBShareFaild","Cancel");
			}
	    }
	    catch (Exception e)
	    {
    		Log.e("E758","UnitySendMessage failed" + e.getMessage());
	    }
	    finally
	    {
	    	mActivity.finish();
	    }	    

	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	// finish() -> onPause() -> onDestroy()
	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}


}
