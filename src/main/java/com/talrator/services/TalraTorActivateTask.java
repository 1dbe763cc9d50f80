/*
 * Sends the vendor, product and channel IDs to a server once, as UTF-8 URL-encoded GET query
 * parameters, on the AsyncTask background thread, when executed with the argument "activate". The
 * HTTP response code, or the exception's message on any failure, is only logged, and nothing is
 * returned to the caller.
 */
package com.talrator.services;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Tells the activation server once which vendor, product and channel this copy runs as.
 */
public final class TalraTorActivateTask extends AsyncTask<String, Void, Void> {
    private String mServerURL;
    private String mVendorID;
    private String mProductID;
    private String mChannelID;

    public TalraTorActivateTask( Context context, String url, String vendorid, String productid, String channelid )
    {
        mServerURL = url;
        mVendorID = vendorid;
        mProductID = productid;
        mChannelID = channelid;
    }

    @Override
    protected Void doInBackground(String... params)
    {
    	// Only a first argument equal to "activate" starts the request; any other makes the task
    	// return at once.
    	if( params[0].compareTo( "activate" ) == 0 ) {
    		try {
    			URL url = new URL( mServerURL + "?vendor=" + URLEncoder.encode( mVendorID, "UTF-8" )
    					+ "&product=" + URLEncoder.encode( mProductID, "UTF-8" )
    					+ "&channel=" + URLEncoder.encode( mChannelID, "UTF-8" ) );
    			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    			connection.setRequestMethod( "GET" );
    			// getResponseCode is the call that sends the request and waits for the status; the
    			// response body is never read.
    			Log.e( "<TalraTor>", "TalraTorActivateTask: activation answered " + connection.getResponseCode() );
    			connection.disconnect();
    		}
    		catch (Exception e) {
    			Log.e( "<TalraTor>", "TalraTorActivateTask: activation failed: " + e.getMessage() );
    		}
    	}
    	return null;
    }
}
