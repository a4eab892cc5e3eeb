/*
 * Static helpers used across the app: they pick sensor icons from drawable resources or
 * app-private files, format last-seen times, reverse-geocode a location while a network is up,
 * post and cancel per-sensor notifications, play a sensor's alarm sound, and turn bytes and color
 * codes into text. The class keeps no state beyond its constants. addNotification and
 * cancelNotification both cast the sensor id to int and use it as the notification id.
 * playAlertOnPhone changes the device's ringer mode and music volume, and puts them back when
 * playback completes or when the player fails to prepare.
 */
package com.talronor.mobile.treasuretag;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.talronor.mobile.treasuretag.datamodel.Consts;
import com.talronor.mobile.treasuretag.datamodel.Sensor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Utils {
	
   
    /**
     * Indexed by a nibble from 0 to 15, this gives its uppercase hex digit, which is how
     * getHexValue builds its two characters.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * An inSampleSize of 1 means bitmaps are decoded at full resolution, with no downsampling.
     */
    private static final int SAMPLE_SIZE = 1;
    /**
     * Used when a sensor has no icon name; because it contains an underscore, the
     * disconnected-variant rewrite in getSensorIcon also applies to it.
     */
    private static final String SENSOR_DEFAULT_ICON = "default_normal";
    /**
     * Scales both the music stream level, as a share of its maximum, and the MediaPlayer's own
     * left and right gain in playAlertOnPhone.
     */
    private static final float VOLUME_FACTOR = 0.8f;
	
	/**
	 * Looks the name up first as a drawable resource in this package, and falls back to a file of
	 * that name in app-private storage when no resource matches or the lookup throws.
	 */
	public static Drawable getSensorIcon(Context context, String fileName,
			boolean isConnected) {
		if (fileName == null) {
			fileName = SENSOR_DEFAULT_ICON;
		}
		String iconPath = fileName;
		
		// When disconnected, the text before the first underscore gets "_disconnected" added, so
		// "default_normal" becomes "default_disconnected"; a name without an underscore is used
		// unchanged.
		if (!isConnected && (iconPath.indexOf('_') != -1))
			iconPath = iconPath.substring(0, iconPath.indexOf('_')) + "_disconnected";
		Drawable sensorIcon = null;
		// getIdentifier returns 0 when no drawable has this name, which selects the file branch
		// below.
		int idIcon = context.getResources().getIdentifier(iconPath,
				"drawable", context.getPackageName());

		// Both file fallbacks read fileName, the name before any disconnected rewrite.
		if (idIcon == 0) {
			// icon stored on internal memory
			sensorIcon = loadFromInternalMemory(context, fileName);
		} else {
			try {
				sensorIcon = context.getResources().getDrawable(idIcon);
			} catch (Resources.NotFoundException e) {
				sensorIcon = loadFromInternalMemory(context, fileName);
			}
		}

		return sensorIcon;
	}

	/**
	 * Deletes the named file from app-private storage and returns whether it was deleted; a null
	 * or empty path returns false without touching the disk.
	 */
	public static boolean removeCustomIcon(Context context, String customIconPath) {
		boolean isRemoved = false;
		if (customIconPath != null && !customIconPath.equals("")) {
			File customIcon = context.getFileStreamPath(customIconPath);
			isRemoved = customIcon.delete();
		}
		
		return isRemoved;
	}

	private static Drawable loadFromInternalMemory(Context context,
			String imagePath) {
		Drawable sensorIcon;
		final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = SAMPLE_SIZE;
		File iconFile = context.getFileStreamPath(imagePath);
	    // decodeFile yields null for a missing or undecodable file, and that result is wrapped as
	    // it is.
	    Bitmap bitmap = BitmapFactory.decodeFile(iconFile.toString(), options);
	    sensorIcon = new BitmapDrawable(context.getResources(), bitmap);
		return sensorIcon;
	}
	
	/**
	 * Compares the year and day-of-year of lastSeen with today and with yesterday in the default
	 * time zone; for those two days it fills the matching string template with " HH:mm", for
	 * example " 09:05", and any other time gets the full date and time.
	 */
	public static String getLastSeenText(Context context, long lastSeen) {
		String title;
        Calendar todayDate = Calendar.getInstance(); 
        Calendar yesterdayDate = Calendar.getInstance();
        // Subtracting through DAY_OF_YEAR rolls across a year boundary, so on the first day of a
        // year "yesterday" lies in the previous year; this is why YEAR is compared alongside
        // DAY_OF_YEAR.
        yesterdayDate.add(Calendar.DAY_OF_YEAR, -1);
        Calendar lastSeenDate = Calendar.getInstance();
        lastSeenDate.setTimeInMillis(lastSeen);
        SimpleDateFormat dateFormat;
        if(lastSeenDate.get(Calendar.YEAR) == todayDate.get(Calendar.YEAR) && 
        		lastSeenDate.get(Calendar.DAY_OF_YEAR) == todayDate.get(Calendar.DAY_OF_YEAR)){
        	dateFormat = new SimpleDateFormat(" HH:mm");
        	title = context.getText(R.string.NLPreciousTodayText).toString();
        	title = String.format(title, dateFormat.format(lastSeenDate.getTime()));
        }    														
        else if(lastSeenDate.get(Calendar.YEAR) == yesterdayDate.get(Calendar.YEAR) && 
        		lastSeenDate.get(Calendar.DAY_OF_YEAR) == yesterdayDate.get(Calendar.DAY_OF_YEAR)){
        	dateFormat = new SimpleDateFormat(" HH:mm");
        	title = context.getText(R.string.NLPreciousYesterdayText).toString();
        	title = String.format(title, dateFormat.format(lastSeenDate.getTime()));
        }else{
        	// Every other timestamp, future ones included, is shown as year-month-day and time,
        	// without a string template.
        	dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        	title = dateFormat.format(lastSeenDate.getTime());
        }        
		return title;
	}
	
	/**
	 * Returns "" when offline, when geocoding throws IOException, or when no result comes back;
	 * otherwise it asks for one result and prefers its first address line, then the feature name,
	 * then the country name, and returns "" if all three are missing.
	 */
	public static String getAddress(Context context, Location loc){
        if (Utils.checkInternetConnection(context)){
	        Geocoder geo = new Geocoder(context, Locale.getDefault());
	        List<Address> addresses = null;
	        try {
	            addresses = geo.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        if (addresses != null && !addresses.isEmpty()) {
	            if (addresses.get(0).getMaxAddressLineIndex() >= 0) {
	                return addresses.get(0).getAddressLine(0);
	            } else if (addresses.get(0).getFeatureName() != null) {
	                return addresses.get(0).getFeatureName();
	            } else if (addresses.get(0).getCountryName() != null) {
	                return addresses.get(0).getCountryName();
	            }
	        }
        }
        return "";
    }
	
    /**
     * Returns true only when an active network exists and reports itself connected or connecting,
     * so a network that is still connecting already counts.
     */
    public static boolean checkInternetConnection(Context context)
    {
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo NInfo = conMgr.getActiveNetworkInfo();
            return ((NInfo != null) && (NInfo.isConnectedOrConnecting()));
    }
    
    /**
     * Looks only at the single most recent running task and returns true when its top activity
     * belongs to another package; it returns false when that task belongs to this app or the list
     * is empty.
     */
    public static boolean isApplicationSentToBackground(final Context context) {
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The id is cast to int and cancelNotification casts the same way, so a sensor id maps to one
     * notification slot. The PendingIntent's request code is that slot too, so each notification
     * keeps its own extras.
     */
    public static void addNotification(Context context, long id, String message, String title, Intent resultIntent, boolean clickHide, int flag) {
    	// setAutoCancel(clickHide) makes a tap dismiss the notification only when clickHide is
    	// true.
    	NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
        .setSmallIcon(R.drawable.notification_icon)
        .setContentText(message)
        .setContentTitle(title)
        .setAutoCancel(clickHide);
    	PendingIntent resultPendingIntent = PendingIntent.getActivity(
    		    context,
    		    (int)id,
    		    resultIntent,
    		    PendingIntent.FLAG_UPDATE_CURRENT
    		);
    	mBuilder.setContentIntent(resultPendingIntent);
    	NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	Notification notification = mBuilder.build();
    	// The caller's flag bits are ORed onto the flags the builder already set, so they add to
    	// the builder's flags rather than replace them.
    	notification.flags |= flag;
    	// A second notify with the same id replaces the notification already shown instead of
    	// adding another.
    	mNotificationManager.notify((int)id, notification);
    }

    /**
     * Does nothing while the player is already playing, so repeated alerts neither restart the
     * sound nor overwrite the saved audio settings with the raised ones.
     */
    public static void playAlertOnPhone(Context context, final MediaPlayer mediaPlayer, Sensor sensor){
    	if(!mediaPlayer.isPlaying()){
	    	final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	  	    // For example, a stream maximum of 15 gives (int)(15 * 0.8) = 12.
	  	    int maxVolumeMusic = (int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * VOLUME_FACTOR);
	  	    final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	  	    // The ringer mode and volume are saved before anything changes, so both the failure
	  	    // path and the completion listener can restore them; they are final so the anonymous
	  	    // listener can capture them.
	  	    final int currentRingerMode = audioManager.getRingerMode();
	  	    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		  	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolumeMusic, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		  	// reset returns the player to its idle state, which setDataSource requires when the
		  	// player has been used before.
		  	mediaPlayer.reset();
		  	mediaPlayer.setVolume(VOLUME_FACTOR, VOLUME_FACTOR);
		  	try {
				mediaPlayer.setDataSource(context, sensor.getAlarmUri());
				// prepare is synchronous and blocks until the source is ready or throws.
				mediaPlayer.prepare();
			} catch (Exception e) {
				e.printStackTrace();
				// Nothing will play, so the ringer mode and volume go back at once.
				audioManager.setRingerMode(currentRingerMode);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
				return;
			}
		  	mediaPlayer.start();
		  	// Restoration is tied to the player reaching the end of the sound; until then the
		  	// raised volume and normal ringer mode stay in effect.
		  	mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					audioManager.setRingerMode(currentRingerMode);
	            	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
				}
			});
    	}
    }
    
    /**
     * Cancels by the sensor id cast to int, the same mapping addNotification uses, so it removes
     * that sensor's notification.
     */
    public static void cancelNotification(Context context, Sensor sensor) {
    	String ns = Context.NOTIFICATION_SERVICE;
    	NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
    	mNotificationManager.cancel((int)sensor.getId());
    }

	public static void vibratePhone(Context context) {
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	    // Vibrator.vibrate(long) takes a duration in milliseconds.
	    v.vibrate(Consts.VIBRATE_TIME);
	}
	
	/**
	 * removeBond is not part of the public BluetoothDevice API, so it is looked up by reflection
	 * and called with no arguments; any failure, whether a missing method, an access error or an
	 * invocation error, is printed and not rethrown.
	 */
	public static void unpairDevice(BluetoothDevice device) {
	    try {
	        Method m = device.getClass().getMethod("removeBond", (Class[]) null);
	        m.invoke(device, (Object[]) null);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Masks the byte to 0..255 and then takes the high and low nibbles, so -1 gives "FF" and 10
	 * gives "0A"; the result always has two characters.
	 */
	public static String getHexValue(byte value) {
		char[] hexChars = new char[2];
	    int v = value & 0xFF;
	    hexChars[0] = hexArray[v >>> 4];
	    hexChars[1] = hexArray[v & 0x0F];
	    return (new String(hexChars));
	}
	
	/**
	 * Writes the unsigned decimal value of each byte followed by a space, including after the last
	 * one, so {1, -1} gives "1 255 "; null and an empty array both give "".
	 */
	public static String getDecimalValue(byte[] value) {
		String out = "";
		if(value == null)
			return out;
	    for(byte val : value){
	    	out += (val & 0xFF) + " ";
	    }
	    
	    return out;
	}
	
	/**
	 * Reads the byte as unsigned, so -128 gives "128".
	 */
	public static String getDecimalValue(byte value) {
		String out = "";
	    out += (value & 0xFF);
	    
	    return out;
	}
	
	/**
	 * On interruption it returns early and only prints the exception.
	 */
	public static void sleep(long milis) {
		try {
			Thread.sleep(milis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses color as hex and maps each known sensor color code from Consts to an app color
	 * resource, returning "#" followed by the resource's ARGB value in lowercase hex, for example
	 * "#ffff0000" for an opaque red; input that won't parse or a code with no case gets the
	 * default sensor color.
	 */
	public static String getColor(Context context, String color) {
		String colorHash = String.format("#%s", Integer.toHexString(context.getResources().getColor(R.color.DefaultSensorColor)));
		int colorValue;
		try {
		// Radix 16 makes "0A" parse to 10; a null string also throws NumberFormatException and so
		// gets the default color.
		colorValue = Integer.parseInt(color, 16);
		}catch(NumberFormatException e){
			return colorHash;
		}
		// Case labels have to be compile-time constants, so every Consts color code used here is a
		// constant int.
		switch (colorValue) {
		case Consts.COLOR_SENSOR_RED:
			colorHash = String.format("#%s", Integer.toHexString(context.getResources().getColor(R.color.TreasuretagRed)));
			break;
		case Consts.COLOR_SENSOR_WHITE:
			colorHash = String.format("#%s", Integer.toHexString(context.getResources().getColor(R.color.TreasuretagWhite)));
			break;
		case Consts.COLOR_SENSOR_BLACK:
			colorHash = String.format("#%s", Integer.toHexString(context.getResources().getColor(R.color.TreasuretagBlack)));
			break;
		case Consts.COLOR_SENSOR_COBALT:
			colorHash = String.format("#%s", Integer.toHexString(context.getResources().getColor(R.color.TreasuretagCobalt)));
			break;
		case Consts.COLOR_SENSOR_CYAN:
			colorHash = String.format("#%s", Integer.toHexString(context.getResources().getColor(R.color.TreasuretagCyan)));
			break;
		case Consts.COLOR_SENSOR_YELLOW:
			colorHash = String.format("#%s", Integer.toHexString(context.getResources().getColor(R.color.TreasuretagYellow)));
			break;
		case Consts.COLOR_SENSOR_NOT_SPECIFIED:
			colorHash = String.format("#%s", Integer.toHexString(context.getResources().getColor(R.color.DefaultPreciousSensorColor)));
			break;
		case Consts.COLOR_SENSOR_WHITE_JR:
			colorHash = String.format("#%s", Integer.toHexString(context.getResources().getColor(R.color.TreasuretagWhiteJR)));
			break;
		case Consts.COLOR_SENSOR_BLACK_JR:
			colorHash = String.format("#%s", Integer.toHexString(context.getResources().getColor(R.color.TreasuretagBlackJR)));
			break;
		case Consts.COLOR_SENSOR_NO_COLOR_JR:
			colorHash = String.format("#%s", Integer.toHexString(context.getResources().getColor(R.color.TreasuretagNoColorJR)));
			break;
		default:
			break;
		}
		return colorHash;
	}
	
}
