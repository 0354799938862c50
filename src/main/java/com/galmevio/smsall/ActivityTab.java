/*
 * Decides at launch between sign-in and the tabs by whether an ident is stored in the shared
 * preferences. Sign-in stores the typed number and password, asks the API server for that user,
 * and on success saves the full name, registers for GCM push and shows the tabs; on failure it
 * forgets the credentials. showTabs copies ident and name into Constants before any fragment
 * starts, then opens the messages tab.
 */
package com.galmevio.smsall;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.galmevio.smsall.util.NetworkChangeReceiver;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;

/**
 * The launcher: the sign-in screen while no account is stored, then the messages, groups, hashtag
 * and notification tabs in one container.
 */
public class ActivityTab extends FragmentActivity implements GroupFragment.OnLogoSelectedListener,
		HashTagFragment.OnLogoSelectedListener, NotificationFragment.OnLogoSelectedListener {

	static final String SENDER_ID = "smsall";
	SharedPreferences mSharedPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Constants.global_context = getApplicationContext();
		mSharedPrefs = getSharedPreferences(Constants.PREFS_NAME, 0);
		if (mSharedPrefs.getString("ident", null) == null) {
			showSignIn();
		} else {
			showTabs();
		}
	}

	private void showSignIn() {
		setContentView(R.layout.activity_login);
		final EditText number = (EditText) findViewById(R.id.number);
		final EditText password = (EditText) findViewById(R.id.text);
		findViewById(R.id.sign_in_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String ident = number.getText().toString().trim();
				String pass = password.getText().toString();
				// The number is checked first, so with both fields empty only the number shows the
				// error.
				EditText empty = ident.length() == 0 ? number : pass.length() == 0 ? password : null;
				if (empty != null) {
					empty.setError(getString(R.string.error_field_required));
					empty.requestFocus();
					return;
				}
				signIn(ident, pass);
			}
		});
	}

	/** Asks the API server for the user: the answer proves the password and gives the full name. */
	private void signIn(final String ident, final String password) {
		findViewById(R.id.login_form).setVisibility(View.GONE);
		findViewById(R.id.login_status).setVisibility(View.VISIBLE);
		// Credentials are committed before the request and removed again if it fails, so a failed
		// sign-in leaves nothing stored and the next launch asks again.
		mSharedPrefs.edit().putString("ident", ident).putString("password", password).commit();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					String response = new HTTPClient(mSharedPrefs).get(
							Constants.API_SERVER_URL + "/user/" + ident, null, 0);
					// Any failure, from the network to a missing dictionary or fullname key, ends
					// as null and is shown as a wrong password.
					return new JSONObject(response).getJSONObject("dictionary").getString("fullname");
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(String fullname) {
				if (fullname == null) {
					mSharedPrefs.edit().remove("ident").remove("password").commit();
					findViewById(R.id.login_status).setVisibility(View.GONE);
					findViewById(R.id.login_form).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.text)).setError(getString(R.string.error_incorrect_password));
					return;
				}
				mSharedPrefs.edit().putString("fullname", fullname).commit();
				GCMRegistrar.register(ActivityTab.this, SENDER_ID);
				showTabs();
			}
		}.execute();
	}

	private void showTabs() {
		Constants.Ident = mSharedPrefs.getString("ident", null);
		// The ident is the phone number the user typed at sign-in.
		Constants.PHONE_NUMBER = Constants.Ident;
		Constants.FULL_NAME = mSharedPrefs.getString("fullname", null);
		NetworkChangeReceiver.check_connectivity_and_do_connection(getApplicationContext(), 1);
		setContentView(R.layout.tabs_layout);
		// Each tab owns one fragment instance for the life of the activity, so returning to a tab
		// reuses it.
		tab(R.id.Button01, new InboxFragment());
		tab(R.id.Button02, new GroupFragment());
		tab(R.id.Button03, new HashTagFragment());
		tab(R.id.text1, new NotificationFragment());
		StartMessageFragment();
	}

	private void tab(int buttonId, final Fragment fragment) {
		findViewById(buttonId).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				show(fragment);
			}
		});
	}

	private void show(Fragment fragment) {
		// Clicking the tab already shown does nothing, so it is not replaced by itself.
		if (fragment.isAdded()) {
			return; // the tab shown already stays as it is
		}
		// replace removes whichever tab fragment was in R.id.main before adding this one.
		getSupportFragmentManager().beginTransaction().replace(R.id.main, fragment).commit();
	}

	@Override
	public void StartMessageFragment() {
		// Opens the messages tab by clicking its button, so the same show path runs as for a
		// user's click.
		findViewById(R.id.Button01).performClick();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_tab, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.profileTab) {
			startActivity(new Intent(this, PActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
