package com.mivolia.buzzapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The launcher. A verified, signed-in user goes straight to the chat list; anyone else gets
 * the sign-in and sign-up choices.
 */
public class SplashActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (userId > 0 && pref.getBoolean("isVerified", false)) {
			startActivity(new Intent(this, ChatListActivity.class));
			finish();
			return;
		}
		if (getActionBar() != null)
			getActionBar().hide();
		setContentView(R.layout.activity_splash);
		findViewById(R.id.signin_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SplashActivity.this, LoginActivity.class));
			}
		});
		findViewById(R.id.signup_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SplashActivity.this, RegisterUserActivity.class));
			}
		});
	}
}
