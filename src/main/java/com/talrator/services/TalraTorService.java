/*
 * Checks a server for a newer version of the app, downloads the package to external storage, and
 * opens it with the system package installer. isUpdateAvailable reads update.htm to get the server
 * version and the package file name, and downloadUpgradeApk builds its URL from that name, so the
 * check must run first on the same instance. The download publishes byte counts in volatile fields
 * for another thread to poll and honours AsyncTask cancellation between reads.
 */
package com.talrator.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class TalraTorService extends AsyncTask<String, Void, Void> {
    private Context mContext;
    private String mAppID = "horses";
    private String mClientID = "mtk";
    private String mApkFileName = "horses.apk";
    private String mServerURL = "https://updates.example/";

    private String mVersionServerPath;
    private String mUpdateServerPath;
    private String mUpgradeFileName;
    
    /**
     * Version of the running app, compared with the version read from the server.
     */
    public float Version = 0.0f;
    public volatile int DownloadedUpgradedBytes = 0;
    /**
     * Set from the HTTP content length, which is -1 when the server sends none.
     */
    public volatile int TotalBytesNeedToBeDownloaded = 0;
    
    private int iViewID = 0;
    
    public TalraTorService( Context context, String url, String appid, String clientid, String apkFile, float currentVersion, int resid )
    {
        mContext = context;
        mServerURL = url;
        mAppID = appid;
        mClientID = clientid;
        mApkFileName = apkFile;
        Version = currentVersion;
        iViewID = resid;
        
        // For appid "Game" and clientid "TalraTor" this gives "IGApps/Game/TalraTor/update.htm",
        // appended to mServerURL.
        mVersionServerPath = "IGApps/" + mAppID + "/" + mClientID + "/update.htm";
        mUpdateServerPath = "IGApps/" + mAppID + "/" + mClientID + "/";
    }

    /**
     * The connection is returned even when connect() throws after it was opened; null comes back
     * only if building the URL or opening the connection fails, and callers catch later stream
     * errors.
     */
    protected HttpURLConnection establishConnection( String strURL )
    {
    	HttpURLConnection connection = null;
    	try{
        	// Let's make a connection
        	URL url = new URL(strURL);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod( "GET" );
         	connection.connect();
    	}
    	catch(Exception e) {
	    	Log.e( "<TalraTor>", "TalraTorService:Failed to establish connection: " + e.getMessage() );
    	}
    	return( connection );
    }
    
    public boolean isUpdateAvailable()
    {
    	boolean ret = false;
    	String param = mServerURL + mVersionServerPath;
    	HttpURLConnection connection = establishConnection( param );
    	Log.e( "<TalraTor>", "GameService: check upgrade" );
		if( connection != null ) {
	    	try {
				InputStream is = connection.getInputStream();
		    	byte[] buffer = new byte[1024];
		    	// Only a single read of at most 1024 bytes is parsed, so the version line and file
		    	// name must arrive in that first chunk.
		    	int len = is.read( buffer );
		    	
		    	if( len > 0 )
		       	{
		    		try {
		    			String v = new String( buffer );
		    			// First line is a float number for version number, followed by
		    			// the name of the upgrade apk file name.
		    			int idx = v.indexOf( '\n' );
		    			mUpgradeFileName = v.substring( idx+1 );
		    			// Drops the character just before the newline, which fits a CRLF line end:
		    			// "1.0\r\n" yields "1.0". With a bare newline the last digit goes instead,
		    			// so "1.25\n" parses as 1.2. With no newline idx is -1, substring throws
		    			// and the result is false.
		    			float version = Float.parseFloat( v.substring(0,idx-1) );
		    			// if the current version less then the version found on server, we update.
		    		    if( Version < version ) ret = true;
		    		    else ret = false;
		    		    
		    		    if (ret) Log.e( "<TalraTor>", "GameService: Upgrade is available with new version" );
		    		    else Log.e( "<TalraTor>", "GameService: Already latest version. No need to update." );
		    		}
		    		catch (Exception e){
		    	    	Log.e( "<TalraTor>", "GameService: Failed to convert version number! " + e.getMessage() );
		    	    	ret = false;
		    		}
		       	}
		    	is.close();
			} catch (Exception e) {
		    	Log.e( "<TalraTor>", "GameService: Failed to retrieve input stream! " + param );
			}
	    	connection.disconnect();
		}
		else ret = false;
		return( ret );
    }
    
    public boolean downloadUpgradeApk()
    {
    	boolean ret = false;
    	// The file name comes from the last isUpdateAvailable call on this instance.
    	String param = mServerURL + mUpdateServerPath + mUpgradeFileName;
    	HttpURLConnection connection = establishConnection( param );
	
    	Log.e( "<TalraTor>", "GameService: Download..." );
		if( connection != null ) {
	    	try {
				InputStream is = connection.getInputStream();
				this.TotalBytesNeedToBeDownloaded = connection.getContentLength();
				param = Environment.getExternalStorageDirectory() + "/download/";
				
				// Make sure the download folder exists before creating files in it.
				File fileDir = new File( param );
				if( fileDir.exists() == false ) {
					// mkdir creates only the last directory level.
					fileDir.mkdir();
				}
				
				FileOutputStream fos = null;
				try {
					File apkFile = new File(fileDir, mApkFileName);
					fos = new FileOutputStream(apkFile);
					byte[] buffer = new byte[1024];
					byte[] key = new byte[4];
					int len;
					int offset = 0;
					boolean startBlock = true;
					boolean encoded = false;
					DownloadedUpgradedBytes = 0;
					while ((len = is.read(buffer)) != -1) { 
						
						// On cancel the partly written file is closed and left on disk.
						if( isCancelled() ) {
							Log.e( "<TalraTor>", "User cancelled download." );
							fos.close();
							is.close();
							connection.disconnect();
							return false;
						}
						else {
							int start = 0;
							
							// startBlock stays true until the four-byte marker is seen, so each
							// chunk is tested until then; when found, bytes 4 to 7 are a repeating
							// XOR key and the payload starts at byte 8.
							if( startBlock && buffer[0] == 'I' && buffer[1] == 'G' && buffer[2] == 'E' && buffer[3] == 'P' ) {
								Log.e( "GameService", "Encoded package." );
								// Encoded. so do something about it.
								key[0] = buffer[4];
								key[1] = buffer[5];
								key[2] = buffer[6];
								key[3] = buffer[7];
								start = 8;
								len = len - 8;
								encoded = true;
								startBlock = false;
							}
							if( encoded ) {
								for( int i = 0; i < len; i++ ) {
									// Decodes in place, shifting left by start; offset carries
									// over between chunks so the key stays aligned, e.g. a first
									// chunk of 1024 bytes leaves 1016 payload bytes and offset
									// back at 0.
									buffer[i] = (byte) (buffer[i+start] ^ key[offset]);
									offset++;
									if( offset > 3 ) offset = 0;
								}
							}
							fos.write( buffer, 0, len);
							// Counts bytes written, which excludes the 8 header bytes of an
							// encoded package.
							DownloadedUpgradedBytes += len;
						}
					}
					fos.close();
					ret = true;
				}
				catch ( Exception e ) {
			    	Log.e( "<TalraTor>", "GameService: Failed to write upgrade apk file! " + e.getMessage() );
			    	ret = false;
			    	if( fos != null ) fos.close();
				}
				is.close();
			} catch (Exception e) {
		    	try {
		    		// getInputStream throws on an HTTP error status, so the first chunk of the
		    		// error body is added to the log.
		    		InputStream is = connection.getErrorStream();
					byte[] buffer = new byte[1024];
			    	is.read( buffer );
			    	String str = new String( buffer );
			    	is.close();
			    	Log.e( "<TalraTor>", "GameService: Failed to retrieve input stream! " + e.getMessage() + str );
		    	}
		    	catch( Exception ee ) {
		    		Log.e( "<TalraTor>", "GameService: Failed to read error stream! " + ee.getMessage() );
		    	}
			}
	    	connection.disconnect();
		}
		else ret = false;
		return( ret );
    }
    
    public void installNewApk()
    {
   	
    	Intent intent = new Intent(Intent.ACTION_VIEW); 
    	// Same path downloadUpgradeApk writes to, passed as a file Uri.
    	Uri uri = Uri.fromFile(new File( Environment.getExternalStorageDirectory() + "/download/" + mApkFileName ) ); 
    	intent.setDataAndType(uri, "application/vnd.android.package-archive");
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	mContext.startActivity( intent );
    	
    }
    
    @Override
    protected Void doInBackground(String... params)
    {
    	// check parameter
    	if( params[0].compareTo( "download and install" ) == 0 ) {
    		if( downloadUpgradeApk() ) {
        		if( isCancelled() ) {
        			Log.e( "<TalraTor>", "User cancelled 1." );
        		}
        		else installNewApk();
        	}
    	}
    	else{
	    	if( isUpdateAvailable() )
	        {
	        	if( downloadUpgradeApk() ) {
	        		if( isCancelled() ) {
	        			Log.e( "<TalraTor>", "User cancelled 2." );
	        		}
	        		else installNewApk();
	        	}
	        }
    	}
    	return null;
    }
    
}
