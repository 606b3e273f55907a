/*
 * Hosts the app's main screen: a sliding menu behind a content pane whose first fragment depends
 * on whether the stored user is logged in. The menu fragment calls switchContent to swap the
 * content pane or to start logout. The back key opens a dialog to exit, run in the background or
 * cancel. Both exit and logout run quit on a worker thread, which disconnects cameras held in
 * static lists shared with UbiaApplication and the camera fragments and then uninitialises
 * MyCamera. Analytics sessions are reported from onResume and onPause.
 */
package com.sylato;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.sylato.P4PLive.R;
import com.sylato.fragment.MyCameraFragment;
import com.sylato.fragment.MenuFragment;
import com.sylato.fragment.PublicCameraFragment;
import com.sylato.http.HttpClient;
import com.sylato.manager.UserManager;
import com.sylato.util.ActivityHelper;
import com.sylato.util.ShowDialogCallback;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

public class MainActivity extends SlidingFragmentActivity  {

	private static String TAG = "MainActivity";
	/**
	 * Records the fragment last passed to switchContent; it is assigned there and not read
	 * anywhere else in this class.
	 */
	private Fragment mContent;
	/**
	 * The menu fragment is kept so that onNewIntent can ask it to restore the last shown fragment.
	 */
	private MenuFragment mFrag;
	/**
	 * Time of the last back press that showed the exit warning in onKeyDown1, in milliseconds
	 * since the epoch; it starts at 0.
	 */
	private long mBackPressTime;
	private ActivityHelper mHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.app_name);

		setBehindContentView(R.layout.menu_frame);
		// On a fresh start a new menu fragment is added. After a restore the framework has already
		// re-added it, so it is looked up instead of being added a second time.
		if (savedInstanceState == null) {
			FragmentTransaction t = this.getSupportFragmentManager()
					.beginTransaction();
			mFrag = new MenuFragment();
			t.replace(R.id.menu_frame, mFrag);
			t.commit();
		} else {
			mFrag = (MenuFragment) this.getSupportFragmentManager()
					.findFragmentById(R.id.menu_frame);
		}
		// 支持滑屏
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.content_frame);
		// The login state sets the static menu tag and clears the matching loaded flag, so that
		// the chosen fragment loads its list again.
		if (UserManager.getInstance().getUser().isLogin()) {
			Log.i("IOTCamera", "登陆成功！！！！");
			MenuFragment.tag = "private";
			MyCameraFragment.mCameraLoaded = false;
			this.getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, MyCameraFragment.getInstance()).commit();
		} else {
			MenuFragment.tag = "public";
			PublicCameraActivity.mDeviceListLoaded = false;
			this.getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, PublicCameraFragment.getInstance()).commit();
		}
		// This is created last in onCreate, so renewToken, doLogout and onKeyDown1 can only use it
		// after onCreate has run.
		mHelper = new ActivityHelper(this);
	}

	// Requests a fresh token and stores it together with the renewal time
	private void renewToken() {
		// Stored credentials are read from config; the success handler overwrites them and records
		// the renewal time as a millisecond string.
		String token = mHelper.getConfig("TOKEN");
		String tokenSecret = mHelper.getConfig("TOKEN_SECRET");
		String account = mHelper.getConfig("USER_NAME");

		HttpClient httpClient = new HttpClient(token, tokenSecret);
		httpClient.renewToken(account, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				Log.d("response", response.toString());
				String token = response.optString("Token");
				String tokenSecret = response.optString("Token_secret");
				mHelper.saveConfig("TOKEN", token);
				mHelper.saveConfig("TOKEN_SECRET", tokenSecret);
				mHelper.saveConfig("TOKEN_TIME", System.currentTimeMillis() + "");
			}
		});
	}

	public void switchContent(Fragment fragment, String tag) {
		// The "doLogout" tag ignores the fragment argument and only opens the logout confirmation.
		if("doLogout".equals(tag)) {
			doLogout();
		} else {
			Log.i("IOTCamera", "switchContent>>>>>>>>>>>>>");
			mContent = fragment;
			// support-v4 r7's replace of the shown fragment with itself leaves the pane empty.
			if (getSupportFragmentManager().findFragmentById(R.id.content_frame) != fragment)
				getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
					.commit();
			getSlidingMenu().showContent();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Every key-up event is reported as consumed.
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// After a 100 ms delay the menu switches back to its last fragment when the activity
		// receives a new intent.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mFrag.switchToLastFragment();
			}
		}, 100);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void doLogout() {
		mHelper.showDialog(getString(R.string.prompt), getString(R.string.sure_to_logout),
				new ShowDialogCallback() {

					@Override
					public void callback(boolean state) {
						// A confirmed logout clears the shared device list and loaded flags and
						// drops the user at once. The camera teardown runs on a separate thread,
						// while this activity finishes and WelcomeActivity starts without waiting
						// for that thread.
						if (state) {
							UbiaApplication.myDeviceList.clear();
							MyCameraFragment.mCameraLoaded = false;
							PublicCameraFragment.mDeviceListLoaded = false;
							UserManager.getInstance().getUser().logout();
							UserManager.getInstance().setUser(null);
							Log.i("IOTCamera", "quit...................1");
							Thread t;
							t = new Thread() {
								public void run() {
									quit();

									// These lists are cleared only after quit has walked them, so
									// each camera is disconnected before it is removed.
									UbiaApplication.CameraList.clear();
									if (MyCameraFragment.myCameraFragment != null) {
										MyCameraFragment.myCameraFragment = null;
										Log.i("IOTCamera",
												"MyCameraFragment.myCameraFragment is finish");
									}

									PublicCameraFragment.CameraList.clear();
									PublicCameraFragment.DeviceList.clear();
									if (PublicCameraFragment.publicCameraFragment != null) {
										PublicCameraFragment.publicCameraFragment = null;
										Log.i("IOTCamera",
												"PublicCameraFragment.publicCameraFragment is finish");
									}

								}
							};

							t.start();
							Log.i("IOTCamera", "quit...................2");

							finish();

							Intent intent = new Intent(MainActivity.this, WelcomeActivity.class);
							startActivity(intent);
						}
					}
				});
	}

	private void quit() {
		Log.i("IOTCamera", "MyCameraFragment>>>>>>>>>>>>>quit");
		MyCamera tempCamera;
		if (MyCameraFragment.myCameraFragment != null) {
			NotificationManager mNotificationManager = (NotificationManager)
					this.getSystemService(Context.NOTIFICATION_SERVICE);

			// Notifications with ids 0 and 1 are cancelled before the cameras in this list are
			// disconnected.
			mNotificationManager.cancel(0);
			mNotificationManager.cancel(1);
			// The update clause runs after each body pass, so each camera is disconnected first
			// and then unregisters this fragment as its listener.
			for (Iterator iterator1 = UbiaApplication.CameraList.iterator(); iterator1
					.hasNext(); tempCamera.unregisterIOTCListener(MyCameraFragment.myCameraFragment)) {
				tempCamera = (MyCamera) iterator1.next();
				tempCamera.disconnect();
			}

		}
		if (PublicCameraFragment.publicCameraFragment != null) {
			NotificationManager mNotificationManager = (NotificationManager)
					this.getSystemService(Context.NOTIFICATION_SERVICE);

			mNotificationManager.cancel(0);
			mNotificationManager.cancel(1);
			for (Iterator iterator2 = PublicCameraFragment.CameraList.iterator(); iterator2
					.hasNext(); tempCamera.unregisterIOTCListener(PublicCameraFragment.publicCameraFragment)) {
				tempCamera = (MyCamera) iterator2.next();
				tempCamera.disconnect();
			}

		}
		System.out.println("kill process");
		// Runs after both lists have been walked, whether or not either fragment exists.
		MyCamera.uninit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i("IOTCamera", "main>>>>>>>>>>>>>quit");
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Only the back key opens the dialog; the method returns false for it and true for
			// every other key.
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
			alt_bld.setMessage(this.getText(R.string.dialog_Exit));

			alt_bld.setPositiveButton(this.getText(R.string.btnExit), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					Thread t;
					// The process ends once quit has disconnected the cameras.
					t = new Thread() {
						public void run() {
							quit();
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					};
					t.start();
					finish();

				}
			});
			alt_bld.setNeutralButton(this.getText(R.string.btnRunInBackground), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();

					// The neutral choice posts moveTaskToBack to the UI thread. It also calls it
					// directly when the shared camera list is not empty.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							moveTaskToBack(true);
						}
					});

					if (UbiaApplication.CameraList.size() > 0) {
						moveTaskToBack(true);
					}
				}
			});
			alt_bld.setNegativeButton(this.getText(R.string.btnCancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Action for 'NO' Button
					dialog.dismiss();
				}
			});

			android.app.AlertDialog alert = alt_bld.create();
			alert.show();

			return false;
		}

		return true;
	}

	public boolean onKeyDown1(int keyCode, KeyEvent event) {
		Log.i("IOTCamera", "main>>>>>>>>>>>>>quit");
		// Only the first event of a held back key counts. With the menu closed, a press opens it.
		// With the menu open, two presses less than 2000 ms apart finish the activity: a press at
		// 10000 ms with the stored time 0 gives 10000 > 2000, so the warning shows and 10000 is
		// stored; a press at 11500 ms gives 1500, so the activity finishes.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (getSlidingMenu().isMenuShowing()) {
				long nowTime = new Date().getTime();
				if (nowTime - mBackPressTime > 2000L) {
					mHelper.showMessage(R.string.exit_app_warn);
					mBackPressTime = nowTime;
				} else {
					finish();
				}
			} else {
				getSlidingMenu().toggle(true);
			}
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
