/*
 * Asks the user whether to download the new version and returns the answer to the starting
 * activity as a "Result" extra of "y" or "n", always with RESULT_OK. Cancelling the dialog counts
 * as "n".
 */
package com.talrator.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.alnetia.benjibananasmygamez.R;

public class UpgradeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gameservice);

		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle("更新下载");
		dialog.setMessage("本游戏已有新版本，是否要下载？");
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "是",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						returnResult("y");
						finish();
					}
				});

		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "否",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						returnResult("n");
						finish();
					}
				});       
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				returnResult("n");
			}
		});
       
        dialog.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * Also finishes the activity, so the cancel path, which has no finish() of its own, still
	 * closes it.
	 */
	private void returnResult(String result){
		Intent returnIntent = new Intent();
		returnIntent.putExtra("Result", result);
		setResult(Activity.RESULT_OK, returnIntent);
		finish();	
	}

}
