/*
 * Lets the user bind or unbind three ShareSDK social platforms: Sina Weibo, Tencent Weibo and
 * QZone. onCreate fetches the three Platform handles, registers this activity as their shared
 * action listener, and paints the buttons. A click passes an index to bindSns. For a bound
 * platform, bindSns asks for confirmation and then removes the account. For an unbound one, it
 * shows the progress bar and starts authorization. The listener callbacks post to the UI thread,
 * dismiss the bar, report the result, and refresh the buttons through showBindStates.
 */
package com.sylato;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.sylato.P4PLive.R;
import com.sylato.base.BaseActionBarActivity;
import com.sylato.util.ShowDialogCallback;
import com.sylato.widget.MyProgressBar;

import java.util.HashMap;

public class SnsBindActivity extends BaseActionBarActivity implements View.OnClickListener, PlatformActionListener
{
	Button button_bindsinaweibo, button_bindtencentweibo, button_bindqzone;
	/**
	 * All three handles report to this activity's onComplete, onCancel and onError, so those
	 * callbacks serve every platform alike.
	 */
	Platform weibo, tencentweibo, qzone;
	private MyProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sns_bind);
		ShareSDK.initSDK(this);

		setTitle(R.string.sns_bind);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		button_bindsinaweibo = (Button) findViewById(R.id.button_bindsinaweibo);
		button_bindtencentweibo = (Button) findViewById(R.id.button_bindtencentweibo);
		button_bindqzone = (Button) findViewById(R.id.button_bindqzone);

		button_bindsinaweibo.setOnClickListener(this);
		button_bindtencentweibo.setOnClickListener(this);
		button_bindqzone.setOnClickListener(this);

		// Shown just before each authorize call and dismissed only in the three listener
		// callbacks.
		mProgressBar = new MyProgressBar(this);
		weibo = ShareSDK.getPlatform(this, SinaWeibo.NAME);
		tencentweibo = ShareSDK.getPlatform(this, TencentWeibo.NAME);
		qzone = ShareSDK.getPlatform(this, QZone.NAME);
		// Listeners are registered before any authorize call; without them no callback would reach
		// this activity and the progress bar would stay up.
		weibo.setPlatformActionListener(this);
		tencentweibo.setPlatformActionListener(this);
		qzone.setPlatformActionListener(this);
		showBindStates();
	}

	/**
	 * Position 0 is Sina Weibo, 1 is Tencent Weibo and 2 is QZone; any other value does nothing.
	 * isValid decides the action: true leads to the unbind path and false to the authorize path.
	 */
	public void bindSns(int position)
	{
		ShareSDK.initSDK(this);
		switch (position)
		{
			case 0:
				if (weibo.isValid())
				{
					// The account is removed only when the dialog returns sure as true; declining
					// leaves the binding and the buttons unchanged.
					getHelper().showDialog(getString(R.string.prompt),getString(R.string.sure_to_unbind), new ShowDialogCallback()
					{
						@Override
						public void callback(boolean sure)
						{
							if (sure)
							{
								// Removal completes here without a listener callback, so the
								// buttons are refreshed directly afterwards.
								weibo.removeAccount();
								showBindStates();
								getHelper().showMessage(R.string.unbind_success);
							}
						}
					});
				}
				else
				{
					// The bar stays up until onComplete, onCancel or onError runs for this
					// platform.
					mProgressBar.show();
					weibo.authorize();

				}
				break;
			case 1:
				if (tencentweibo.isValid())
				{
					getHelper().showDialog(getString(R.string.prompt),getString(R.string.sure_to_unbind), new ShowDialogCallback()
					{
						@Override
						public void callback(boolean sure)
						{
							if (sure)
							{
								tencentweibo.removeAccount();
								showBindStates();
								getHelper().showMessage(R.string.unbind_success);
							}
						}
					});
				}
				else
				{
					mProgressBar.show();
					tencentweibo.authorize();

				}
				break;
			case 2:
				if (qzone.isValid())
				{
					getHelper().showDialog(getString(R.string.prompt),getString(R.string.sure_to_unbind), new ShowDialogCallback()
					{
						@Override
						public void callback(boolean sure)
						{
							if (sure)
							{
								qzone.removeAccount();
								showBindStates();
								getHelper().showMessage(R.string.unbind_success);
							}
						}
					});
				}
				else
				{
					mProgressBar.show();
					qzone.authorize();

				}
				break;

			default:
				break;
		}
	}

	/**
	 * A cancelled authorization only hides the progress bar; no message is shown and the buttons
	 * keep their state.
	 */
	@Override
	public void onCancel(Platform platform, int arg1)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mProgressBar.dismiss();
			}
		});
	}

	// Updates each button's label and background to match the platform's bind state
	private void showBindStates()
	{
		// Each platform's isValid is re-read on every call, so the same method serves at startup,
		// after an unbind and after a bind.
		if (weibo.isValid())
		{
			button_bindsinaweibo.setText(R.string.cancel_bind);
			button_bindsinaweibo.setBackgroundResource(R.drawable.selector_bind_button_on);
		}
		else
		{
			button_bindsinaweibo.setText(R.string.bind);
			button_bindsinaweibo.setBackgroundResource(R.drawable.selector_bind_button_off);
		}
		if (tencentweibo.isValid())
		{
			button_bindtencentweibo.setText(R.string.cancel_bind);
			button_bindtencentweibo.setBackgroundResource(R.drawable.selector_bind_button_on);

		}
		else
		{
			button_bindtencentweibo.setText(R.string.bind);
			button_bindtencentweibo.setBackgroundResource(R.drawable.selector_bind_button_off);
		}
		if (qzone.isValid())
		{
			button_bindqzone.setText(R.string.cancel_bind);
			button_bindqzone.setBackgroundResource(R.drawable.selector_bind_button_on);
		}
		else
		{
			button_bindqzone.setText(R.string.bind);
			button_bindqzone.setBackgroundResource(R.drawable.selector_bind_button_off);

		}
	}

	/**
	 * The platform argument is not checked; all three buttons are refreshed regardless of which
	 * platform completed.
	 */
	@Override
	public void onComplete(Platform platform, int arg1, HashMap<String, Object> arg2)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mProgressBar.dismiss();
				getHelper().showMessage(R.string.bind_success);
				showBindStates();
			}
		});
	}

	@Override
	public void onError(Platform platform, int arg1, Throwable arg2)
	{
		// The stack trace is printed on the calling thread, before the UI work is posted.
		arg2.printStackTrace();
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mProgressBar.dismiss();
				getHelper().showMessage(R.string.bind_failed);
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		// Maps each button id to the index bindSns expects, for example the QZone button to 2.
		switch (v.getId())
		{
			case R.id.button_bindsinaweibo:
				bindSns(0);
				break;
			case R.id.button_bindtencentweibo:
				bindSns(1);
				break;
			case R.id.button_bindqzone:
				bindSns(2);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try
		{
			// Any exception from stopSDK is caught and ignored, so it never propagates out of
			// onDestroy.
			ShareSDK.stopSDK(this);
		}
		catch (Exception e)
		{

		}
	}
}
