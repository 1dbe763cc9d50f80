/*
 * Static helpers: read a channel code from manifest metadata, load a logo bitmap from assets, and
 * send a one-time activation request.
 */
package com.talrator.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public final class utils {
	
	/**
	 * Returns the manifest metadata int "excode" as a string; any failure, including absent
	 * metadata, gives "0".
	 */
	public static String GetChannelID(Context c)
	{
		int excode = 0;
		try
		{
			PackageManager pm = c.getPackageManager();
			ApplicationInfo info = pm.getPackageInfo(c.getPackageName(),PackageManager.GET_META_DATA).applicationInfo;
			excode = info.metaData.getInt("excode");
		}
		catch (Exception e)
		{
			excode = 0;
		}
		return( Integer.toString(excode) );
	}

	public static Bitmap GetLogoBitmap( Context c ) {
		InputStream ims = null;
		Bitmap bitmap = null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inDither = false;
		// Purgeable and input-shareable decoding let the system drop the pixel memory and decode
		// again from the stream data when needed.
		o.inPurgeable = true;
		o.inInputShareable = true;

		try {
			ims = c.getAssets().open("my_transparent.png");
			bitmap = BitmapFactory.decodeStream(ims,null,o);
			ims.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Null if the asset cannot be opened or decoded.
		return bitmap;
	}
	
	public static void Activate( Context ctx, String VendorID, String ProductID )
	{
		// we do an activation immediately if we haven't done this before.
        SharedPreferences prefs = ctx.getSharedPreferences( "TalraTor", Context.MODE_PRIVATE );
		int activated = prefs.getInt("Activated", 0);
		if( activated == 0 )
		{
			Log.e( "TalraTor", "Activate the game.\n" );
			String cid = utils.GetChannelID(ctx);
	        TalraTorActivateTask at = new TalraTorActivateTask(ctx, "http://activation.example/activation/", VendorID, ProductID, cid);
	        at.execute("activate");
		}
		
        // The flag is written on every call, whether or not a request was just started and without
        // waiting for its outcome, so the request goes out only while the stored flag is still 0.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Activated", 1);
		editor.commit();		
	}
}
