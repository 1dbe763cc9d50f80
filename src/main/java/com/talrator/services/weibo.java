/*
 * Static helpers that rely on Init having stored a Context first. AddFollow and ShareToFriend only
 * show a toast (ShareToFriend also decodes the image file and discards the bitmap), and
 * StartWeiboClient launches installed packages whose names contain "weibo".
 */
package com.talrator.services;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import java.util.List;

public final class weibo {

	static Context mContext = null;
	static String mAppID;
	
	public static void Init( Context c, String AppKey )
	{
		mContext = c;
		mAppID = AppKey;
	}

	public static void AddFollow()
	{
	    Toast.makeText( mContext, "sending...", Toast.LENGTH_SHORT ).show();
	}
	
	public static void ShareToFriend( String sp )
	{
		BitmapFactory.decodeFile( sp);
	    Toast.makeText( mContext, "sharing...", Toast.LENGTH_SHORT ).show();
	}
	
	public static void StartWeiboClient( Context c )
	{
		List<ApplicationInfo> apps = c.getPackageManager().getInstalledApplications(0);	    
	    Intent it = new Intent();
	    
		// Each matching package gets its own startActivity call, reusing one Intent with only its
		// target package changed.
		for( int i = 0; i < apps.size(); i++ )
		{
			if( apps.get(i).packageName.indexOf( "weibo" ) != -1 )
			{
				it.setPackage(apps.get(i).packageName);
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				c.startActivity( it );
			}
		}		
	}
	
	
}
