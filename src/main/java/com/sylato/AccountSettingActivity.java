/*
 * Opens a screen that only sets the account settings title on top of the base activity.
 */
package com.sylato;

import android.os.Bundle;

import com.sylato.P4PLive.R;
import com.sylato.base.BaseActionBarActivity;

public class AccountSettingActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.account_settting);
	}
	
}
