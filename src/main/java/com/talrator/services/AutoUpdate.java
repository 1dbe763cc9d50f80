package com.talrator.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

// Remember to add update.htm to the game site.
public final class AutoUpdate
{
	/**
	 * Checks an update server at most once per interval and, after a short delay on a timer
	 * thread, opens TalraTorCenterActivity to ask the user. onCreate must run first, because it
	 * sets mContext.
	 */
	private Context mContext = null;
	private int iUpdateViewID = 0;
	private boolean bDebugMode = false;
	
    String _VendorID = "TalraTor";
    String _ProductID = "Game";
    String _APKName = "Test.apk";
    float _fVer = 0.99f;


    Timer mUpgradeTaskTimer = new Timer();
    TalraTorService gameService;
    SharedPreferences prefs = null;

    UpgradeTask mUpgradetask;
	public AutoUpdate( )
	{
		bDebugMode = false;
	}
	
	/**
	 * bDebug turns on the verbose logs and shortens the waits in onCreate to minutes. A few logs
	 * print in either mode.
	 */
	public AutoUpdate( boolean bDebug )
	{
		bDebugMode = bDebug;
	}
	
    /**
     * Returns true only for a connected Wi-Fi network. Roaming, any other connected type, or no
     * active network all give false. Needs mContext, so call it only after onCreate.
     */
    public boolean isFastInternetConnection()
    {
    	boolean fast = true;
    	
    	ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if ((networkInfo != null) && networkInfo.isConnected())
        {
            
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
            {
                if (bDebugMode) Log.e( "<TalraTor>", "Wifi detected." );
            }
            else if (networkInfo.isRoaming())
            {
                if (bDebugMode) Log.e( "<TalraTor>","Roaming detected." );
            	fast = false;
            }
            else
            {
            	fast = false;
            }
        }
        else
        {
            Log.e( "<TalraTor>","Network is not available." );
	     	fast = false;
        }
        
        return fast;
    }	

    private void setUpdater( TalraTorService updater )
    {
    	gameService = updater;
    }    
    
    /* Call this to check for update from server.
     * It will look for update.htm in the folder IGApps/Product ID/Vendor ID/ on the update server.
     * Inside update.htm is a simple version number, newline, update apk file name.
     * example:
     * 1.0
     * myapp.apk
     * This version is compared to the version fVer of the current running APK to see
     * if it is newer. If so the user is asked, and the update file is downloaded to storage
     * and the package installer started. Else nothing will happen. 
     * In order to test it, you should use a version number less then the one on the server.
     * 
     * resid is the view ID that will be displayed for user dialog.
     */
    public boolean onCreate( Context ctx, int resid,
    		String VendorID, String ProductID, String APKName, float fVer ) {
    	boolean ret = false;
    	mContext = ctx;
    	iUpdateViewID = resid;

        _VendorID = VendorID;
        _ProductID = ProductID;
        _APKName = APKName;
        _fVer = fVer;
    	
    	// A zero view ID is rejected because TalraTorCenterActivity passes it to setContentView.
    	if (iUpdateViewID == 0 || mContext == null) {
    		if (bDebugMode ) Log.e( "<TalraTor>", "<AutoUpdate.onCreate> invalid null parameters." );
            return ret;
    	}
    	
    	long now = System.currentTimeMillis();
        prefs = mContext.getSharedPreferences( "TalraTor", Context.MODE_PRIVATE );
        Long oldnow = Long.valueOf(prefs.getString("FTR", "-1"));
        // FTR holds the first-run time in milliseconds as a string. The default "-1" marks the
        // first run, which only stores the time and returns.
        if (oldnow == -1) {
        	if (bDebugMode) Log.e( "TalraTor", "First time run, no upate" );
            prefs = mContext.getSharedPreferences( "TalraTor", Context.MODE_PRIVATE );
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("FTR", Long.toString(now) );
            editor.commit();
            
            // return here to upate at next time
            return true;
        }
        else {
            if (bDebugMode) Log.e( "TalraTor", "compare time" );
        }
        
        // get the difference from one start up to the next
    	Long difference = now - oldnow;
        // convert from milliseconds to seconds
        Long differenceBack = difference / 1000;
        // calculate difference in seconds, minutes, hours and days
        Long seconds = differenceBack % 60;
        // Example: 3,725,000 ms gives 3725 s, so seconds 5, mins 2, hours 1. These values only
        // feed the log text.
        differenceBack = differenceBack / 60;
        Long mins = differenceBack % 60;
        differenceBack = differenceBack / 60;
        Long hours = differenceBack % 24;
        
        
        // Wait after the first run: 1 minute in debug mode, otherwise 24*90 = 2160 hours (90 days)
        // since FTR. Until then the method returns true and does nothing.
        if (bDebugMode) {
	        if (difference / 60000 < 1) {
	        	if (bDebugMode) Log.e( "TalraTor", "Time difference too close, no upate " + Long.toString(mins) );
	            return true;
	        }
        }
        else if (difference / 3600000 < (24*90) ) {
        	if (bDebugMode) Log.e( "TalraTor", "Time difference too close, no upate " + Long.toString(mins) );
        	return true;
        }
        
        // if ok, check when was our last update.
        // get last AutoUpdate from persisted settings
        Long lastupdate = Long.valueOf(prefs.getString( "Previous", "-1"));
        // "Previous" is written by DoUpdate. When it is missing (-1), this interval check is
        // skipped.
        if (lastupdate > 0) {
            if (bDebugMode) Log.i( "TalraTor", "Check time difference between last update" );
            difference = now - lastupdate;
        	differenceBack = difference / 1000;
            // calculate difference in seconds, minutes, hours and days
            seconds = differenceBack % 60;
            differenceBack = differenceBack / 60;
            mins = differenceBack % 60;
            differenceBack = differenceBack / 60;
            hours = differenceBack % 24;
            
	        // Wait between update checks: 2 minutes in debug mode, otherwise 7*24*60 = 10,080
	        // minutes (7 days) since Previous.
	        if (bDebugMode) {
		        if (difference / 60000 < 2) {
		            Log.e( "TalraTor", "Time difference from last update too close, no upate" + Long.toString(mins) );
		            return true;
		        }
	        }
	        else if (difference / 60000 < (7*24*60) ) {
	        	Log.e( "TalraTor", "Time difference from last update too close, no upate" + Long.toString(mins) );
	        	return true;
	        }	        
            
            if (bDebugMode) Log.e( "TalraTor", "Ok to update!" );
        }
        else {
        	if (bDebugMode) Log.e( "TalraTor", "First time ok to update!" );
        }
        
        // check for internet connection availability
        if( isFastInternetConnection() == false ) {
            // if the Internet connection speed is not fast network connect is avaialabe, don't do update 
        	ret = true;
        }
        else {
        	DoUpdate();
        }
        	
        
    	// false after an update check has been scheduled or when the arguments are rejected; true
    	// whenever this run was skipped.
    	return ret;
    }
    
    /**
     * Replaces the shared Updater, runs the check 5 s later on the timer thread, and records
     * Previous now. The 7-day wait therefore counts from scheduling, whether or not an update is
     * found.
     */
    private void DoUpdate() {
        TalraTorCenterActivity.Updater = new TalraTorService(mContext, "https://updates.example/", _ProductID, _VendorID, _APKName, _fVer, iUpdateViewID );
        mUpgradetask = new UpgradeTask();
        mUpgradetask.setUpdater( TalraTorCenterActivity.Updater );
            
        // schedule task
        mUpgradeTaskTimer.schedule( mUpgradetask, 5000 );          
        
        prefs = mContext.getSharedPreferences( "TalraTor", Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Previous", Long.toString(System.currentTimeMillis()) );
        editor.commit();
    }
    
    public void onRelease() {
    	// A task that is already scheduled keeps its own reference in updr, so it can still run
    	// after this.
    	TalraTorCenterActivity.Updater = null;
    }
    
	/**
	 * Set by UpgradeTask before it starts the dialog. Nothing in this class clears it, so a later
	 * task in the same process will not start the dialog again.
	 */
	public static boolean Upgrading = false;
    class UpgradeTask extends TimerTask {
    	TalraTorService updr;
    	public void setUpdater( TalraTorService updater ) {
    		updr = updater;
    	}
    	
    	// Only a connected, non-roaming Wi-Fi network counts as fast here.
    	public boolean isFastInternetConnection()
    	{
    		boolean fast = false;
    		
    		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    		if ((networkInfo != null) && networkInfo.isConnected())
    		{
    			if (networkInfo.isRoaming())
    			{
    				if (bDebugMode) Log.e( "<TalraTor>", "Roaming detected." );
    			}
    			else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
    			{
    				if (bDebugMode) Log.e( "<TalraTor>", "Wifi detected." );
    				fast = true;
    			}
    		}
    		else
    		{
    			if (bDebugMode) Log.e( "<TalraTor>", "Network is not available." );
    		}
    		return fast;
    	}
    	
        public void run()
        {
        	if (bDebugMode ) Log.e( "<TalraTor>", "Enter GameService." );
            // Short-circuit order: the network request in isUpdateAvailable runs only on Wi-Fi and
            // only while no upgrade has started.
            if (isFastInternetConnection() && Upgrading == false && updr.isUpdateAvailable()) {
            	Upgrading = true;
            	Intent intent_new = new Intent( mContext, TalraTorCenterActivity.class );
                // Needed because startActivity from a non-Activity context requires a new task.
                intent_new.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                // Sent as a string; TalraTorCenterActivity reads it with getString and parses it.
                intent_new.putExtra( "VIEWRESID", Integer.toString(iUpdateViewID) );
                Log.i( "<TalraTor>", "Ready to perform game service." );
                try
                {
                    mContext.startActivity( intent_new );
                    if (bDebugMode ) Log.e( "<TalraTor>", "User dialog started." );
                }
                catch (Exception e )
                {
                	if (bDebugMode ) Log.e( "<TalraTor>", e.getMessage() );
                }
            }
        }	
    }
}
