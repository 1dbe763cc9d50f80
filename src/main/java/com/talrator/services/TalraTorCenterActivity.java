/*
 * Shows a yes/no dialog offering a new version; on yes, one thread downloads and installs the
 * package through the static Updater while a second polls its byte counters to drive a progress
 * bar. DownloadingState is the signal between them: the download thread sets it to 1 while working
 * and 2 when done, and the dialog handlers and the progress thread reset it to 0. Updater must be
 * assigned before this activity starts, because onStop and both threads dereference it without a
 * null check.
 */
package com.talrator.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.ProgressBar;

import com.alnetia.benjibananasmygamez.R;

public class TalraTorCenterActivity extends Activity {
	public static TalraTorService Updater = null;
	/**
	 * Volatile because the download thread writes it while the progress thread reads it in a
	 * busy-wait loop.
	 */
	public static volatile int DownloadingState = 0;
	private int iViewResID = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e( "<TalraTor>", "Enter GameService." );
		super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	String value;

            value = extras.getString("VIEWRESID");
            // The extra arrives as a string and is parsed back to a layout id; with no extras the
            // id stays 0.
            iViewResID = Integer.valueOf(value);
        }		
        
		setContentView(iViewResID);
		
		 // The Dialog Builder class lets you create alert dialogs with different button layouts
		// and listeners for those buttons.
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle( "更新下载" );
        dialog.setMessage( "本游戏已有新版本，是否要下载？" );
        dialog.setButton( DialogInterface.BUTTON_POSITIVE, "是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            	DownloadingState = 0;
            	new UpgradeThread().start();
            	new DisplayProgressThread().start();
            }
        });
        
        dialog.setButton( DialogInterface.BUTTON_NEGATIVE, "否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            	DownloadingState = 0;
            	finish();
            }
        });
        dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
            	DownloadingState = 0;
            	finish();
            }
        });

        // Show the alert dialog to the user.
        dialog.show();		
	}

	@Override
	public void onStop()
	{
		// Sets the task's cancelled flag, which downloadUpgradeApk checks once per read so a
		// running download stops at its next chunk.
		Updater.cancel(true);
		super.onStop();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	// Polls the download counters and mirrors them on the progress bar.
	class DisplayProgressThread extends Thread {
		public void run() {
			ProgressBar pb = (ProgressBar)findViewById(R.id.progressBar1);
			
			while( Updater.TotalBytesNeedToBeDownloaded == 0 && DownloadingState < 2 );
			DownloadingState = 0;
			
			pb.setMax( Updater.TotalBytesNeedToBeDownloaded );

			// Polls with no sleep; it ends once the downloaded count reaches the total or the task
			// reports cancellation.
			while( Updater.DownloadedUpgradedBytes < Updater.TotalBytesNeedToBeDownloaded ) {
				pb.setProgress( Updater.DownloadedUpgradedBytes );
				if( Updater.isCancelled() ) {
					// User cancel.
					Log.e( "<TalraTor>", "Download incompleted." );
					break;
				}
			}
		}
	}
	
	class UpgradeThread extends Thread {
		public void run() {
			DownloadingState = 1;
			// Download
			if( Updater.downloadUpgradeApk() ) {
				if( !Updater.isCancelled() ) {
                    Updater.installNewApk();
                }
			}
			DownloadingState = 2;
			// Finishing leads to onStop, which cancels Updater.
			finish();
		}
	}
	
}
