/*
 * Hosts the main fragment and routes incoming intents to it. An intent with the "EXIT" extra
 * clears the pending-update flag and finishes. An intent with a "path" extra loads that path in
 * the fragment, and a first launch without a path loads the default URL unless an update is
 * pending. onCreate resets the shared ready and logged-in flags and sets the layout before
 * checkIntent runs, because getMainFragment looks the fragment up in that layout. Back presses go
 * to the fragment, and showToast shows a long toast with a custom layout.
 */
package lt.lanlelin.protegus.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import lt.lanlelin.protegus.AppContext;
import lt.lanlelin.protegus.R;
import lt.lanlelin.protegus.fragments.MainActivityFragment;
import lt.lanlelin.protegus.support.NetworkUtils;
import lt.lanlelin.protegus.support.SoftKeyboardResizer;

/**
 * Main app activity that contains {@link MainActivityFragment}
 */
public class MainActivity extends FragmentActivity {

	public MainActivity()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		NetworkUtils.debugLog(false, "MainActivity", "onCreate");

		Intent intent = getIntent();
		// The exit request is handled before setContentView, so the activity finishes without
		// building any UI, and the return skips the flag reset and intent routing.
		if (intent.getBooleanExtra("EXIT", false))
		{
            AppContext.getInstance().setPendingUpdate(false);

			finish();

			return;
		}

		// Every full creation starts from a not-ready, logged-out state in the shared AppContext
		// singleton.
		AppContext.getInstance().setReady(false);
		AppContext.getInstance().setLoggedIn(false);

		setContentView(R.layout.activity_main);
		SoftKeyboardResizer.attachTo(this);

		// Passing true means an intent without "path" still loads the default URL.
		checkIntent(getIntent(), true);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		NetworkUtils.debugLog(false, "MainActivity", "on new intent");
		super.onNewIntent(intent);

		if (intent.getBooleanExtra("EXIT", false))
		{
			AppContext.getInstance().setPendingUpdate(false);

			finish();
			return;
		}

		// Passing false means a new intent without "path" leaves the current page as it is.
		checkIntent(intent, false);
	}

	/**
	 * Check Intent, if it contains extra "path", load requested path.
	 * Otherwise on first load, load default url unless an update is pending.
	 */
	private void checkIntent(Intent intent, boolean firstLoad)
	{
		NetworkUtils.debugLog(false, "MainActivity", "checkIntent " + intent.toString());
		if (intent.hasExtra("path"))
		{
			String path = intent.getStringExtra("path");
			boolean fromPush = intent.getBooleanExtra("path_from_notification", false);

			MainActivityFragment fragment = getMainFragment();
			fragment.loadPath(path, fromPush);
		}
		else if (firstLoad)
		{
			NetworkUtils.debugLog(false, "MainActivity", "checkIntent: firstLoad");

			// While an update is pending, nothing is loaded, so the fragment stays on whatever it
			// shows.
			if (!AppContext.getInstance().getPendingUpdate())
			{
				MainActivityFragment fragment = getMainFragment();
				fragment.loadDefaultUrl();
			}
		}
	}

	/**
	 * Returns {@link MainActivityFragment} main fragment for this activity
	 */
	private MainActivityFragment getMainFragment()
	{
		return (MainActivityFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
	}

	@Override
	public void onBackPressed()
	{
		MainActivityFragment fragment = getMainFragment();
		// super is never called, so the fragment decides what Back does, including whether the
		// activity closes.
		fragment.handleBackButton(true);
	}

	/**
	 * Shows toast on specific place
	 *
	 * @param text
	 *          Toast text
	 * @param vPosition
	 *          Vertical gravity, top if not positive
	 */
	public void showToast(String text, int vPosition)
	{
		if (vPosition <= 0)
		{
			// A zero or negative value becomes Gravity.TOP, which is then combined with CENTER
			// below.
			vPosition = Gravity.TOP;
		}

		// Setup toast
		View layout = getLayoutInflater().inflate(R.layout.protegus_toast, (ViewGroup) findViewById(R.id.toast_layout_root));
		ImageView image = (ImageView) layout.findViewById(R.id.image);
		image.setImageResource(R.drawable.toast_logo);
		TextView textView = (TextView) layout.findViewById(R.id.text);
		textView.setText(text);

		// create Toast
		Toast toast = new Toast(getApplicationContext());
		// The position is ORed with CENTER and pushed down 20 pixels, so the default case gives a
		// toast centred near the top.
		toast.setGravity(vPosition | Gravity.CENTER, 0, 20);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
}
