package lt.lanlelin.protegus.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import lt.lanlelin.protegus.AppContext;
import lt.lanlelin.protegus.R;
import lt.lanlelin.protegus.UserPreferences;
import lt.lanlelin.protegus.services.IntentServiceGCMRegistration;
import lt.lanlelin.protegus.support.NetworkUtils;

/**
 * Splash screen shown before {@link MainActivity}
 */
public class SplashActivity extends Activity
{
	/**
	 * Only readLaunchUri sets this, and launchMainActivity clears it once it is handed to
	 * MainActivity.
	 */
	private String pendingPath; // path received from opening app with url scheme link

	public SplashActivity()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);

		// Read path from custom url scheme link
		readLaunchUri();

		NetworkUtils.debugLog(false, "SplashActivity", this.getIntent().toString());

		// Start waiter task
		new WaiterTask().execute();

		// Start GCM token getting service
		if ((UserPreferences.getInstance().getDeviceRegistrationId().equals("")) && (NetworkUtils.isNetworkAvailable()))
		{
			// The waiter task has already been started, so the splash still leads to MainActivity
			// if this block returns early.
			Context safeContext = getSafeContext();

			if (safeContext == null)
			{
				showError("Nepavyko token registracija, nes nera konteksto.");
				return;
			}

			Intent intentTokenRegistration = new Intent(safeContext, IntentServiceGCMRegistration.class);
			intentTokenRegistration.setAction("action_register_to_gcm");
			IntentServiceGCMRegistration.enqueueWork(intentTokenRegistration, safeContext);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		NetworkUtils.debugLog(false, "SplashActivity", "onPause");
	}

	/**
	 * Checks Intent for data, and extracts deep-link (custom url scheme) from it's data.
	 */
	private void readLaunchUri()
	{
		if (this.getIntent().getData() != null)
		{
			Uri data = this.getIntent().getData();
			pendingPath = data.toString();
			// This swaps the link's own scheme for https and keeps host, path and query.
			// String.replace swaps every occurrence of "<scheme>://", not only the leading one.
			String customScheme = data.getScheme() + "://";
			pendingPath = pendingPath.replace(customScheme, "https://");

			NetworkUtils.debugLog(false, "SplashActivity", "Path from custom url scheme link " + pendingPath);
		}
	}

	/**
	 * Returns application context (if possible) or current application instance context or
	 * if nothing else worked: this activity
	 */
	private Context getSafeContext()
	{
		// Fallback order is application context, then the AppContext instance, then this activity.
		// Because the activity is last, the result is never null.
		Context output = getApplicationContext();

		if (output == null)
			output = AppContext.getInstance();

		if (output == null)
			output = this;

		return output;
	}

	/**
	 * Waiter task that finishes this activity and starts MainActivity after SplashActivity duration
	 */
	private class WaiterTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				NetworkUtils.debugLog(false, "SplashActivity", "Launched waiter async task");
				// The duration resource is read as milliseconds, and the sleep runs off the main
				// thread. Any exception, including a missing resource, is caught, so MainActivity
				// is still launched, just sooner.
				Thread.sleep(getResources().getInteger(R.integer.splash_activity_duration));
			}
			catch (Exception ex)
			{
				NetworkUtils.debugLog(false, "SplashActivity", "waiterAsyncTask interrupted");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			NetworkUtils.debugLog(false, "SplashActivity", "Waiter task completed");
			// This runs on the main thread. Nothing cancels the task, so it runs even if the
			// splash has been left.
			launchMainActivity();
		}
	}

	/**
	 * Launches {@link MainActivity} and finishes this {@link SplashActivity}
	 */
	private void launchMainActivity()
	{
		Intent launch = new Intent(SplashActivity.this, MainActivity.class);
		if (pendingPath != null)
		{
			launch.putExtra("path", pendingPath);
			// A deep link is never marked as coming from a notification.
			launch.putExtra("path_from_notification", false);

			pendingPath = null;
		}

		startActivity(launch);
		finish();

	}

	/**
	 * Error reporting hook, does nothing
	 */
	private void showError(String message)
	{
	}
}
