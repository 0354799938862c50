/*
 * Decides on each connectivity broadcast whether MyService should be (re)started.
 * check_is_reconnection_required reads the wifi and mobile NetworkInfo. When no usable network is
 * found, it clears the Constants connection flags and broadcasts "SingleChatListAndRosterUpdate"
 * with "Not Connected". When a network is found, it asks check_and_update_previous_state whether
 * the network type or local IP changed. The static previus_data_state and ip fields carry the last
 * seen network across broadcasts, so a repeat event on an unchanged network does not restart the
 * service.
 */
package com.galmevio.smsall.util;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.galmevio.smsall.Constants;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkChangeReceiver extends BroadcastReceiver {
	private static final String TAG = "NetworkStateReceiver";
	/**
	 * This holds the last network that triggered a start, "wifi" or "mobile_data". It is emptied
	 * when wifi is seen disconnected.
	 */
	static String previus_data_state="";
	/**
	 * This holds the last local address compared by check_and_update_previous_state; it is emptied
	 * together with previus_data_state.
	 */
	static String ip="10.10.10.10";
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Trigger 1 means the network state is checked before any start.
		check_connectivity_and_do_connection(context,1);
	}
	
	
	/**
	 * Trigger 2 forces a start with no checks and any other value checks first. The result tells
	 * whether a start was attempted, not whether it succeeded.
	 */
	public static boolean check_connectivity_and_do_connection(Context c, int trigger_point)
	{
		boolean do_start_connection=false;
		Log.w("InCheckConnectivitynConnection::->",String.valueOf(trigger_point));
		if(trigger_point == 2)
		{
			do_start_connection = true;
			do_start_connection(c);
		}
		else
		{
			do_start_connection = check_is_reconnection_required(c);
			if(do_start_connection) do_start_connection(c);
		}
		
		return do_start_connection;
	}
	
	
	/**
	 * When the service is not running, stopService is called before startService. If it is
	 * running, startService only delivers another start request. The result is false only when
	 * either call throws.
	 */
	public static boolean do_start_connection(Context c)
	{
		boolean res = false;
		Intent i = new Intent(c, MyService.class);
		
		boolean is_service_running = isMyServiceRunning(c);
		
		try
		{
			if(is_service_running == false)
				c.stopService(i);
			
			c.startService(i);
			res = true;
		}
		catch(Exception ex)
		{
			Log.e("Do_start_connection",":68:ERROR:"+ex.toString());
			res = false;
		}
		
		return res;
	}
	
	
	public static boolean isMyServiceRunning(Context c) {
	    boolean res = false;
	    ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
	    // The service counts as running when any running service's class name equals MyService's.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (MyService.class.getName().equals(service.service.getClassName())) {
	            res = true;
	            break;
	        }
	    }
	    
	    return res;
	}
	
	
	/**
	 * This returns true only through check_and_update_previous_state; every other path returns
	 * false.
	 */
	public static boolean check_is_reconnection_required(Context c)		//Checks whether a reconnection is required
	{
		boolean is_network_avaliable = false;

		ConnectivityManager connectivityManager = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connectivityManager != null)
		{
			// The array is used only as a null check; the state is read from the typed lookups
			// below.
			NetworkInfo[] network_info_detail = connectivityManager.getAllNetworkInfo();
			if(network_info_detail != null)
			{
				// Mobile and wifi are read by their type; a device without mobile data has no mobile info.
				NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				
				
				
				/**Just for Checking Current Mode of Connection**/
				String reason="null";
				// mobileInfo may be null here. The resulting exception is swallowed and reason
				// keeps the string "null".
				try
				{
					if(mobileInfo.getReason() != null)
						reason = mobileInfo.getReason();
					else reason = "null";
				}
				catch(Exception e)
				{}
				
				Log.w("Reason For DATA",reason);
				
				if(mobileInfo != null)
					Log.w("MobileInfo",mobileInfo.toString());
				else Log.w("MobileInfo","Its Null");
				
				if(wifiInfo != null)
					Log.w("WifiInfo",wifiInfo.toString());
				else Log.w("WifiInfo","Its Null");
				
				
				/**Now Testing Begins**/
				// Without mobile info the reason stays "null", so only the wifi state is read below.
				if(wifiInfo != null)
				{
					// These reasons mean mobile data is usable. None of them equals "null", so
					// mobileInfo is known to be non-null inside this branch.
					if((reason != null) && ((reason.equalsIgnoreCase("dataAttached")) || (reason.equalsIgnoreCase("connected")) || (reason.equalsIgnoreCase("simLoaded")) || (reason.equalsIgnoreCase("dataEnabled")) || (reason.equalsIgnoreCase("2GVoiceCallEnded"))))
					{
						// Mobile is chosen only while wifi is not connected, e.g. mobile CONNECTED
						// with wifi DISCONNECTED gives "mobile_data".
						if(mobileInfo.getState() == NetworkInfo.State.CONNECTED)
						{
							Log.w("WIFISTATEVALUE",wifiInfo.getState().toString());
							
							if((wifiInfo.getState() == NetworkInfo.State.DISCONNECTED) || (wifiInfo.getState() == NetworkInfo.State.UNKNOWN) || (wifiInfo.getState() == NetworkInfo.State.SUSPENDED))
							{
								is_network_avaliable = check_and_update_previous_state("mobile_data");	//Connect Now
							}
						}
						else if(mobileInfo.getState() == NetworkInfo.State.CONNECTING)
						{
							Log.w("Mobile is Connecting mode","NO abalacne");
							
							// While mobile is still connecting, a connected wifi is used instead.
							// Otherwise only the grey status broadcast is sent, and the Constants
							// flags are left as they were.
							if(wifiInfo.getState() == NetworkInfo.State.CONNECTED)
							{
								Log.w("Wifi-","means wifi is connected and EDGE is not responding. switch on wifi");
								is_network_avaliable = check_and_update_previous_state("wifi");	//Connect Now
							}
							else
							{
								Log.w("Else Case of WIFI Connected","Come");
								
								//Signal To Set Gray Color to Fill
								Intent intent1 = new Intent("SingleChatListAndRosterUpdate");
								intent1.putExtra("connection_status", "Not Connected");			//Set Gray Circle which fills colour on Network Connection
								c.sendBroadcast(intent1);
							}
						}
					}
					else if((reason == null) || reason.equals("null") || (reason.equals("dataDisabled")) || (reason.equalsIgnoreCase("2GVoiceCallStarted")) || (reason.equalsIgnoreCase("radioTurnedOff")) || (reason.equalsIgnoreCase("nwTypeChanged")))
					{
						// With mobile data off or unknown, the decision rests on the wifi state
						// alone. Reasons outside both lists fall through, returning false with no
						// broadcast.
						if(wifiInfo.getState() == NetworkInfo.State.CONNECTED)
						{
							is_network_avaliable = check_and_update_previous_state("wifi");		//Connect Now
						}
						else if(wifiInfo.getState() == NetworkInfo.State.DISCONNECTED)
						{
							// After a full disconnect the remembered state is wiped, so the next
							// wifi or mobile connection always counts as a change and restarts the
							// service.
							Constants.is_connected_with_network = false;
							Constants.trying_to_make_connection=false;
							Intent intent1 = new Intent("SingleChatListAndRosterUpdate");
							intent1.putExtra("connection_status", "Not Connected");			//Set Gray Circle which fills colour on Network Connection
							c.sendBroadcast(intent1);
							
							previus_data_state="";
							ip="";
							
							is_network_avaliable = false;	//Roll Gray-Colour-Dots
						}
						else if((wifiInfo.getState() == NetworkInfo.State.SUSPENDED) || (wifiInfo.getState() == NetworkInfo.State.UNKNOWN))
						{
							// Unlike the disconnected case, the remembered network and IP are
							// kept, so a return to the same network with the same address will not
							// restart the service.
							Log.i("WifiState","Unknown/Suspended");
							Constants.is_connected_with_network = false;
							Constants.trying_to_make_connection=false;
							
							Intent intent1 = new Intent("SingleChatListAndRosterUpdate");
							intent1.putExtra("connection_status", "Not Connected");			//Set Gray Circle which fills colour on Network Connection
							c.sendBroadcast(intent1);
							
							is_network_avaliable = false;	//Roll Gray-Colour-Dots
						}
					}
				}
				else
				{
					//Signal To Set Gray Color to Fill
					Intent intent1 = new Intent("SingleChatListAndRosterUpdate");
					// No wifi info at all is treated as no network, whatever the mobile state.
					intent1.putExtra("connection_status", "Not Connected");			//Set Gray Circle which fills colour on Network Connection
					c.sendBroadcast(intent1);
					
					Constants.is_connected_with_network = false;
					Constants.trying_to_make_connection=false;
					is_network_avaliable = false;
				}
			}
		}
		
		return is_network_avaliable;
	}
	
	private static boolean check_and_update_previous_state(String current_state)
	{
		// For example, with stored "wifi" and IP A, a new "wifi" event with IP A returns false,
		// while IP B returns true and stores B.
		boolean goahead_for_reconnection=true;
		String new_ip = getLocalIpAddress();
		
	    // This is set on every call, even when no reconnection is needed.
	    Constants.is_connected_with_network = true;
		// This comparison is null-safe: two null addresses count as equal.
		if((current_state.equals(previus_data_state)) && (new_ip == null ? ip == null : new_ip.equals(ip)))
			goahead_for_reconnection = false;
		else
		{
			previus_data_state=current_state;
			ip=new_ip;
		}
		
		
		return goahead_for_reconnection;
	}
	
	/**
	 * This returns the first non-loopback address in interface enumeration order, which may be
	 * IPv6. It returns null when there is none or when listing the interfaces fails.
	 */
	public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        // This local variable shadows the static ip field, which is not changed
                        // here.
                        String ip = inetAddress.getHostAddress();
                        Log.i(TAG, "***** IP=" + ip);
                        return ip;
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, ex.toString());
        }
        return null;
    }

}
