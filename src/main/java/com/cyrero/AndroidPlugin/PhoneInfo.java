/*
 * Collects device identity, telephony, network, Bluetooth and MAC details, and guesses whether the
 * device is an emulator or rooted. SetContext must be called before the getters: it stores the
 * Context and fetches the TelephonyManager that the IMEI, SIM, operator and roaming getters read.
 * GetEmulator combines Build fields, the kernel version, Bluetooth adapter presence and the IMEI
 * into one boolean. Rooted turns a search for an su binary into "1" or "0". getMACAddress formats
 * an interface's hardware address as colon-separated hex.
 */
package com.cyrero.AndroidPlugin;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class PhoneInfo 
{
 
    /**
     * Indexed by TelephonyManager.getPhoneType(), whose constants 0 to 3 map to these names in
     * order.
     */
    private final String[] phoneTypeArray =
    {
        "NONE",
        "GSM",
        "CDMA",
        "SIP"
    };
    
    private TelephonyManager mTelephoneInfo;  
    
    private Context mContext;
	/**
	 * Must run before any getter that uses mContext or mTelephoneInfo, since both are null until
	 * then.
	 */
	public void SetContext(Context mContext) 
	{
		this.mContext = mContext;
		mTelephoneInfo = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
	}	
	
    public PhoneInfo()
    {
        
    }  
	
	public  String GetAndroidId()
	{
		return Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.ANDROID_ID);
	}
	
    /**
     * Returns null when the app may not read the IMEI.
     */
    public String GetIMEI()
    {
        try
        {
            return mTelephoneInfo.getDeviceId();
        }
        catch (SecurityException e)
        {
            return null;
        }
    }

    public String GetSIMSN()
    {
          return mTelephoneInfo.getSimSerialNumber();
    }
    
    /**
     * The Android ID's hash fills the high 64 bits. The low 64 bits put the IMEI hash in the upper
     * half and the SIM serial hash in the lower half, e.g. hashes 1 and 2 give 0x0000000100000002.
     */
    public String GetUUID()
    {
    	UUID uuid = new UUID(GetAndroidId().hashCode(), ((long)GetIMEI().hashCode() << 32) | GetSIMSN().hashCode());
    	return uuid.toString();
    }    

    public String GetLineNumber()
    {
        return mTelephoneInfo.getLine1Number();
    }

    public String GetIMSI()
    {
        return mTelephoneInfo.getSubscriberId();
    }

    public String GetRoamingStatus()
    {
        return mTelephoneInfo.isNetworkRoaming()?"Roaming":"Not Roaming";
    }

    public String GetCountry()
    {
        return mTelephoneInfo.getNetworkCountryIso();
    }

    public String GetOperator()
    {
        return mTelephoneInfo.getNetworkOperator();
    }

    public String GetISP()
    {
        return mTelephoneInfo.getNetworkOperatorName();
    }

    
    public String GetPhoneType()
    {
        return phoneTypeArray[mTelephoneInfo.getPhoneType()];
    }   
    
	public String GetMacAddressETH()
	{
		return getMACAddress("eth0");
	}    
    
	public String GetMacAddressWLAN()
	{
		return getMACAddress("wlan0");
	}
	
	/**
	 * Returns an empty string when there is no default adapter or Bluetooth is off, otherwise the
	 * adapter's reported address.
	 */
	public String GetBluetoothAddress()
	{
		String mac = "";
		
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		
		if (null != ba)
		{
			if(ba.isEnabled()) 
			{
				mac = ba.getAddress();										
			}
		}
		
		return mac;
	}


	/**
	 * The Log.d calls only print each input and test outcome under tag COD. The result comes
	 * solely from the return expression, where any single match makes it true.
	 */
	public boolean GetEmulator()
	{
		String imei = GetIMEI();
		// os.version holds the kernel release string and may be null, which is why the x86 test
		// below guards it.
		String kernelversion = System.getProperty("os.version");
		String bluetoothadd = GetBluetoothAddress();
	
		Log.d("COD", "IMEI = " + imei);
		Log.d("COD", "KernelVersion = " + kernelversion);
		Log.d("COD", "BluetoothAddress = " + bluetoothadd);
				
		Log.d("COD", "Build.FINGERPRINT = " + Build.FINGERPRINT);
		Log.d("COD", "Build.MODEL = " + Build.MODEL);
		Log.d("COD", "Build.HARDWARE = " + Build.HARDWARE);
		Log.d("COD", "Build.MANUFACTURER = " + Build.MANUFACTURER);
			
		Log.d("COD", "Build.BRAND = " + Build.BRAND);
		Log.d("COD", "Build.DEVICE = " + Build.DEVICE);
		Log.d("COD", "Build.PRODUCT = " + Build.PRODUCT);
		
		Log.d("COD", "FINGERPRINT.startsWith unknown = " + String.valueOf(Build.FINGERPRINT.startsWith("unknown")));
		Log.d("COD", "FINGERPRINT.contains generic = " + String.valueOf(Build.FINGERPRINT.contains("generic")));  
		Log.d("COD", "MODEL.contains sdk = " + String.valueOf(Build.MODEL.contains("sdk")));
		Log.d("COD", "MODEL.contains google_sdk = " + String.valueOf(Build.MODEL.contains("google_sdk")));
		Log.d("COD", "MODEL.contains Emulator = " + String.valueOf(Build.MODEL.contains("Emulator")));
		Log.d("COD", "MODEL.contains Android SDK built for x86 = " + String.valueOf(Build.MODEL.contains("Android SDK built for x86")));
		Log.d("COD", "HARDWARE.contains goldfish = " + String.valueOf(Build.HARDWARE.contains("goldfish")));
		Log.d("COD", "MANUFACTURER.contains Genymotion = " + String.valueOf(Build.MANUFACTURER.contains("Genymotion")));
		Log.d("COD", "BRAND.contains generic = " + String.valueOf(Build.BRAND.contains("generic")));
		Log.d("COD", "DEVICE.contains generic = " + String.valueOf(Build.DEVICE.contains("generic")));
		Log.d("COD", "PRODUCT.contains sdk = " + String.valueOf(Build.PRODUCT.contains("sdk")));
		
		Log.d("COD", "kernelversion != null AND kernelversion.contains x86  = " + String.valueOf(kernelversion != null && kernelversion.contains("x86")));
		Log.d("COD", "no Bluetooth adapter = " + String.valueOf(BluetoothAdapter.getDefaultAdapter() == null));
		Log.d("COD", "imei != null AND imei.equals 000000000000000 = " + String.valueOf(imei != null && imei.equals("000000000000000")));
		
		
		// The OR short-circuits at the first match, so later tests, including the second Bluetooth
		// adapter lookup, run only when every earlier one is false.
		return (Build.FINGERPRINT.startsWith("unknown")
				|| Build.FINGERPRINT.contains("generic")
				|| Build.MODEL.contains("sdk")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for x86")
				|| Build.HARDWARE.contains("goldfish")
				|| Build.MANUFACTURER.contains("Genymotion")
				|| Build.BRAND.contains("generic")
				|| Build.DEVICE.contains("generic")
				|| Build.PRODUCT.contains("sdk")
				|| Build.PRODUCT.contains("google_sdk")
				|| (kernelversion != null && kernelversion.contains("x86"))
				|| (BluetoothAdapter.getDefaultAdapter() == null)
				|| (imei != null && imei.equals("000000000000000")));
	}

	
	/**
	 * Converts IsRooted into the strings "1" and "0", which AndroidPlugin.GetRooted passes on.
	 */
	public String Rooted()
	{
		String rooted = "0";
		if(IsRooted())
		{
		   rooted = "1";
		}
		
		return rooted;		
	}
	
	private boolean IsRooted()
	{
		return findBinary("su"); 
	}	 
	
	/**
	 * Tests each directory in order and stops at the first existing file. Only existence is
	 * checked, not whether the file can run, and the result is false when none exists.
	 */
	public boolean findBinary(String binaryName)
	{
	    boolean found = false;
	    String[] places = { "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
	            "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/" };
	    for (String where : places)
	    {
	        if (new File( where + binaryName ).exists())
	        {
	            found = true;
	            break;
	        }
	    }
	    return found;
	}

	
	/**
	 * A null interfaceName takes the first enumerated interface; otherwise names match ignoring
	 * case. The first matching interface decides the result: "" if it has no hardware address,
	 * else its bytes as colon-separated uppercase hex, e.g. 0x0A,0x1B gives "0A:1B". No match or
	 * any exception also yields "".
	 */
	public String getMACAddress(String interfaceName)
	{
	    try 
	    {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) 
	        {
	            String name = intf.getName();
	            if (interfaceName != null) 
	            {
	                if (!name.equalsIgnoreCase(interfaceName)) 
	                {
	                	continue; 
	                }
	            }
	            byte[] mac = intf.getHardwareAddress();
	            if (mac==null) 
	            {
	            	return ""; 
	            }
	            StringBuilder buf = new StringBuilder();
	            for (int idx=0; idx<mac.length; idx++) 
	            {
	            	// %02X on a byte prints its unsigned value, so (byte)-85 becomes "AB" rather
	            	// than a sign-extended form.
	            	buf.append(String.format("%02X:", mac[idx]));
	            }
	            if (buf.length()>0) 
	            {
	            	// Drops the trailing colon that the loop appends after the last byte.
	            	buf.deleteCharAt(buf.length()-1);
	            }
	            String macStr = buf.toString();
	            
	            if (macStr != null || macStr != "")
	            {
	            	return macStr;
	            }

	        }
	    } catch (Exception ex)
	    {
	    	String err = ex.getMessage();
	    	
	    	// Falls back to the exception's toString when it carries no message, so the log line
	    	// is never null.
	    	if (err == null || err == "")
	    	{
	    		err = ex.toString();
	    	}
	    	
	    	Log.d("", err);
	    }
	    return "";
	    
	}	        
}
