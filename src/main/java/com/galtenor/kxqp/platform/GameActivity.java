/*
 * Shows a loading dialog each time it resumes. The first resume hands the launch intent to a
 * DelayedLaunchThread, and later resumes call PlatformService.scheduleTasks; onPause and onDestroy
 * cancel those tasks, and onDestroy also removes the dialog. libName is read from the launch
 * intent and from any new intent.
 */
package com.galtenor.kxqp.platform;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtenor.kxqp.AppInfo;

public class GameActivity extends Activity {

	/**
	 * An instance field, so a recreated activity starts the launch thread again.
	 */
	private boolean started = false;
	private String libName = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Intent intent = getIntent();
		libName = intent.getStringExtra("libName");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PlatformService.cancelTasks(this);
		dismissProgressDialog();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent is not called here, so getIntent in onResume still returns the original launch
		// intent.
		String apkPath = intent.getStringExtra("path");
		Log.d("PlatformService GameActivity", "onNewIntent path="+apkPath);
		libName = intent.getStringExtra("libName");
	}

	@Override
	protected void onPause() {
		super.onPause();
		PlatformService.cancelTasks(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("PlatformService GameActivity", "onResume started="+started);
		// Runs on every resume; an existing dialog is reused.
		showProgressDialog();
		if (!started) {
			started = true;

			// Sets AppInfo's context only if it has none yet.
			if (AppInfo.getInstance().getContext() == null) {
				AppInfo.getInstance().setContext(this);
			}

			Intent intent = getIntent();
			String apkPath = intent.getStringExtra("extra.apk.path");
			String originalPkgName = intent.getStringExtra("extra.orig.package");
			Log.d("PlatformService GameActivity", "path="+apkPath+",pkgName="+originalPkgName);
			new DelayedLaunchThread(this, intent).start();
		} else {
			PlatformService.scheduleTasks(this);
		}
	}

	public Handler handler = new GameActivityHandler(this);

	private Dialog progressDialog = null;

	/**
	 * Clearing the field makes the next showProgressDialog build a new dialog.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Resources are looked up by name at runtime; a name missing from the package resolves to id 0
	 * and the inflate or lookup that follows fails.
	 */
	public void showProgressDialog() {
		Log.d("LOG", "PlatService ->showProgressDialog():mProgressDialog="
				+ progressDialog);
		if (progressDialog == null) {
			LayoutInflater inflater = LayoutInflater.from(this);
			int layoutId = getResources().getIdentifier(
					"custom_progress_dialog", "layout", getPackageName());
			View view = inflater.inflate(layoutId, null, false);
			int imgId = getResources().getIdentifier("img", "id",
					getPackageName());
			ImageView imageView = (ImageView) view.findViewById(imgId);
			int animId = getResources().getIdentifier("progress_animator",
					"anim", getPackageName());
			Animation animation = AnimationUtils.loadAnimation(this, animId);
			imageView.startAnimation(animation);

			int textId = getResources().getIdentifier("progress_note", "id",
					getPackageName());
			TextView textView = (TextView) view.findViewById(textId);
			// Passes a string resource id, so the text comes from the "loading" string resource.
			textView.setText(getResources().getIdentifier("loading", "string",
					getPackageName()));

			int styleId = getResources().getIdentifier(
					"custom_dialog_theme", "style", getPackageName());
			progressDialog = new Dialog(this, styleId);
			progressDialog.setContentView(view);
			// Outside touches don't close the dialog; key events go to BackKeyListener.
			progressDialog.setCanceledOnTouchOutside(false);

			progressDialog.setOnKeyListener(new BackKeyListener(this));
		}
		// Avoids calling show again on a dialog that is already visible.
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}
}
