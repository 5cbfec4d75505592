/*
 * Watches the system clipboard and offers a dictionary lookup for newly copied text while the
 * app's own UI is not visible. onPrimaryClipChanged drops clips that come within a second of the
 * last accepted one and checks the shared settings store. It stores the trimmed clip in clipText,
 * and showByPreference then chooses a popup, a notification or an immediate search. Below Android
 * O the popup is an overlay view added to the WindowManager and removed by a delayed runnable;
 * from O on, TTTCircleActivity is started instead. The clipText field is shared state: the popup,
 * the hint label and openTranslation all read it, not their own parameters.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.monetization.MonetizationEvents;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.TTTCircleActivity;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.util.List;

public class TTTService extends Service implements ClipboardManager.OnPrimaryClipChangedListener, View.OnClickListener, View.OnTouchListener {
	private WindowManager windowManager;
	/**
	 * Foreground check used only below Lollipop; each new accepted clip cancels the previous check
	 * before starting another.
	 */
	private ForegroundAppCheckTask lookupTask;
	/**
	 * Wall-clock milliseconds of the last accepted clip, or -1 before the first one; used for the
	 * one-second debounce.
	 */
	private long lastClipTime;
	private String clipText;

	private FrameLayout popupFrame;
	private RelativeLayout popupLayout;
	private View popupView;
	private TextView firstText;
	private TextView secondText;
	private ImageButton closeButton;
	private ImageButton swapButton;
	private ImageButton settingsButton;
	private TextView hintText;
	private ImageView iconView;

	private DictionaryInfo currentDict;
	/**
	 * 0 when the first dictionary is shown in the first label, 1 when the order is reversed; the
	 * swap button toggles it.
	 */
	private int selectedIndex;

	/**
	 * Layout positions of the two labels, captured on the first swap; secondX == 0 means they have
	 * not been captured yet.
	 */
	private float firstX;
	private float firstY;
	private float secondX;
	private float secondY;

	private Handler handler;
	private Runnable showRunnable;
	private Runnable hideRunnable;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate and registers the clipboard listener again.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		// Init clipboard watch
		lastClipTime = -1;
		final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.addPrimaryClipChangedListener(this);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// When the remote config flag is set, a one-shot alarm restarts this service one second
		// after its task is swiped away.
		if (FirebaseRemoteConfig.getInstance().getBoolean("ttt_service_restart_on_kill")) {
			Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
			restartServiceIntent.setPackage(getPackageName());
			PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
			AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
		}
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		// The clipboard watch and the overlay end with the service.
		((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(this);
		hidePopup();
		try {
			if ((handler != null) && (hideRunnable != null)) {
				handler.removeCallbacks(hideRunnable);
			}
		}
		catch (Exception e) {
		}
		// Cancelling with interruption keeps the task's onPostExecute from running, so no popup
		// appears after the service is gone.
		if (lookupTask != null && !lookupTask.isCancelled()) {
			lookupTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Slides the two labels to each other's on-screen x over 500 ms, then puts them back at their
	 * stored positions and rewrites their texts through updateLabels, so the lasting swap is in
	 * the text, not in the positions.
	 */
	private void animateSwap() {
		if (secondX == 0) {
			firstX = firstText.getX();
			firstY = firstText.getY();

			secondX = secondText.getX();
			secondY = secondText.getY();
		}

		int[] loc = new int[] { 0, 0 };
		int[] loc2 = new int[] { 0, 0 };

		firstText.getLocationOnScreen(loc);
		secondText.getLocationOnScreen(loc2);

		int val1 = loc[0];
		int val2 = loc2[0];

		ObjectAnimator animator1 = ObjectAnimator.ofFloat(firstText, "x", val2);
		ObjectAnimator animator2 = ObjectAnimator.ofFloat(secondText, "x", val1);

		AnimatorSet animSetXY = new AnimatorSet();
		animSetXY.play(animator1).with(animator2);
		animSetXY.setDuration(500);
		animSetXY.setInterpolator(new AccelerateDecelerateInterpolator());
		animSetXY.start();
		// The listener is added right after start(), but onAnimationEnd still reaches it because
		// the animation ends on a later frame.
		animSetXY.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				firstText.setX(firstX);
				firstText.setY(firstY);
				secondText.setX(secondX);
				secondText.setY(secondY);

				// Labels are refreshed only if the popup is still attached; a popup hidden during
				// the animation is left as is.
				if (popupView.isShown())
					updateLabels();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
	}

	private View createPopupView() {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null root the layout's own root params are dropped; the window params from
		// createLayoutParams size the view instead.
		return inflater.inflate(R.layout.ttt_circle, null);
	}

	private WindowManager.LayoutParams createLayoutParams() {
		// Full width and content height at the top left. FLAG_NOT_FOCUSABLE leaves key input with
		// the app underneath, and FLAG_WATCH_OUTSIDE_TOUCH reports touches outside the popup as
		// ACTION_OUTSIDE.
		WindowManager.LayoutParams lLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_TOAST,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);
		lLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		lLayoutParams.x = 0;
		lLayoutParams.y = 0;

		if (isMultiPane()) {
			// On multi-pane layouts the popup is 400 dp wide instead of full width.
			lLayoutParams.width = (int) DisplayUtils.dpToPx(400);
		}
		return lLayoutParams;
	}

	/**
	 * Returns the trimmed text of the first clip item, or null when there is no clip, no usable
	 * type or only empty text. HTML is turned into plain text first, so "<b> word </b>" yields
	 * "word".
	 */
	private String getClipText() {
		String lRet = null;

		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard.hasPrimaryClip()) {
			ClipData clip = clipboard.getPrimaryClip();
			ClipDescription des = clip.getDescription();
			// Only the first MIME type is checked for HTML; a clip that lists plain text first
			// goes to the plain-text branch.
			if (clip.getItemCount() > 0 && des.getMimeTypeCount() > 0 && des.getMimeType(0).equals(ClipDescription.MIMETYPE_TEXT_HTML)) {
				// handle html encoded text
				String decodedText = Html.fromHtml(clip.getItemAt(0).getHtmlText()).toString();
				if (!TextUtils.isEmpty(decodedText)) {
					lRet = decodedText.trim();
				}
			}
			else if (clip.getItemCount() > 0 && des.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
				// handle text/plain data
				CharSequence text = clip.getItemAt(0).getText();
				if (text != null) {
					String plainText = text.toString();
					if (!TextUtils.isEmpty(plainText))
						lRet = plainText.trim();
				}
			}
		}
		return lRet;
	}

	private void hidePopup() {
		// isShown guards removeView, which throws for a view that is not attached.
		if ((popupView != null) && (popupView.isShown())) {
			try {
				windowManager.removeView(popupView);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Cancels both the pending hide and the pending show, so a timer set for an earlier popup
		// cannot remove the next one.
		if (handler != null) {
			if (hideRunnable != null) {
				try {
					handler.removeCallbacks(hideRunnable);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (showRunnable != null) {
				try {
					handler.removeCallbacks(showRunnable);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Keeps at most one pending hide: the runnable is reused and removed before each post. A 5000
	 * ms hide followed 3 s later by scheduleHide(10000) fires at 13 s. The Handler is created
	 * lazily on the calling thread's looper.
	 */
	private void scheduleHide(int delay) {
		if (handler == null) {
			handler = new Handler();
		}
		if (hideRunnable == null) {
			hideRunnable = new Runnable() {

				@Override
				public void run() {
					hidePopup();
				}
			};
		}
		handler.removeCallbacks(hideRunnable);
		handler.postDelayed(hideRunnable, delay);
	}

	/**
	 * Needs at least one dictionary, because dicts[0] is read unconditionally. One label is shown
	 * when there is one dictionary, or two with the second unavailable. Otherwise LastOpenDict
	 * picks the order: with dictionaries A and B and LastOpenDict holding B's key, the labels read
	 * "B", "A", selectedIndex is 1 and currentDict is B. Any stored key other than A's, even one
	 * of a third dictionary, puts B first.
	 */
	private void updateLabels() {
		DictionaryManager dm = DictionaryManager.getInstance(this);
		DictionaryInfo[] dicts = dm.getDictionaries();
		String firstName = dicts[0].getName();

		boolean secondUsable = dicts.length > 1 && dm.isDictionaryAvailable(this, dicts[1]);
		if (dicts.length == 1 || (dicts.length == 2 && !secondUsable)) {
			firstText.setText(firstName);

			swapButton.setVisibility(View.GONE);
			secondText.setVisibility(View.GONE);
		}
		else {
			swapButton.setVisibility(View.VISIBLE);
			secondText.setVisibility(View.VISIBLE);

			String secondName = dicts[1].getName();
			String lastDict = PreferenceManager.getDefaultSharedPreferences(this).getString("LastOpenDict", null);
			// An empty stored key counts as no stored key.
			if (TextUtils.isEmpty(lastDict))
				lastDict = null;
			if (lastDict != null && !lastDict.equals(dicts[0].getFileKey())) {
				firstText.setText(secondName);
				secondText.setText(firstName);
				selectedIndex = 1;
			}
			else {
				firstText.setText(firstName);
				secondText.setText(secondName);
				selectedIndex = 0;
			}
			currentDict = dicts[selectedIndex];
		}
	}

	private boolean isMultiPane() {
		return getResources().getBoolean(R.bool.multi_pane_layout);
	}

	private void openTranslation() {
		DictionaryManager dm = DictionaryManager.getInstance(this);
		// Searches the clipText field, not a parameter, so it uses the last clip read.
		dm.searchWord(this, clipText);
	}

	private void showPopupFromClip() {
		// Rebuilds the popup with fresh labels on Android N and later; on older versions a tap
		// only changes the hide timer.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			hidePopup();
			showPopup(clipText);
		}
	}

	private void showNotification(String clipText) {
	}

	/**
	 * The text that is shown comes from the clipText field, both in the overlay hint and in the
	 * activity extra.
	 */
	private void showPopup(String clipText) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

			hidePopup();

			if (windowManager == null)
				windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

			WindowManager.LayoutParams lLayoutParams = createLayoutParams();

			addPopupView(createPopupView(), lLayoutParams, clipText, true);

			// The overlay removes itself after 5 seconds unless a tap reschedules the hide.
			scheduleHide(5000);
		} else {
			Intent popupIntent = new Intent(this, TTTCircleActivity.class);
			// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
			popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			popupIntent.putExtra("ttt-text", this.clipText);
			startActivity(popupIntent);
		}
	}

	private void addPopupView(View lPopupView, WindowManager.LayoutParams lLayoutParams, String clipText, boolean runPopupActivityInCaseOfError) {
		try {
			// If the window manager refuses the view, no popup fields are bound and, when
			// requested, TTTCircleActivity shows the text instead.
			windowManager.addView(lPopupView, lLayoutParams);
			setPopupView(lPopupView);
			popupView.setOnClickListener(this);
		}
		catch (Exception ex) {
			if (runPopupActivityInCaseOfError) {
				Intent popupIntent = new Intent(this, TTTCircleActivity.class);
				popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				popupIntent.putExtra("ttt-text", this.clipText);
				startActivity(popupIntent);
			}
		}
	}

	/**
	 * Compares the stored prompt type with the mode strings from resources and logs an event for
	 * the branch taken: icon shows the popup, notification calls showNotification, immediate opens
	 * the search at once.
	 */
	private void showByPreference(String clipText) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		final String MODE_ICON = getString(R.string.settings_ttt_prompt_icon);
		final String MODE_WIDGET = getString(R.string.settings_ttt_prompt_widget);
		final String MODE_NOTIFICATION = getString(R.string.settings_ttt_prompt_notification);
		final String MODE_IMMEDIATE = getString(R.string.settings_ttt_prompt_immediate);

		// After its first call in the process, init does nothing, but it makes sure getInstance is
		// not null.
		TTTSettingsStore.init(this);
		// A prompt type that matches none of the branches (for example the widget mode) shows
		// nothing.
		String currentPref = TTTSettingsStore.getInstance().getPromptType();

		if (currentPref.equals(MODE_ICON)) {
			MonetizationEvents.logEvent(this, "TTT_Show_Popup_Icon");
			showPopup(clipText);
		}
		else if (currentPref.equals(MODE_NOTIFICATION)) {
			MonetizationEvents.logEvent(this, "TTT_Show_Notification");
			showNotification(clipText);
		}
		else if (currentPref.equals(MODE_IMMEDIATE)) {
			MonetizationEvents.logEvent(this, "TTT_Show_Immediate");
			openTranslation();
		}
	}

	/**
	 * Binds the child views of a freshly attached popup and routes all their clicks to onClick. It
	 * also fills the hint with the clipText field and the labels with updateLabels.
	 */
	private void setPopupView(View popupView) {
		this.popupView = popupView;
		popupFrame = (FrameLayout) popupView.findViewById(R.id.popupFrame);
		popupLayout = (RelativeLayout) popupView.findViewById(R.id.popupLayout);
		firstText = (TextView) popupView.findViewById(R.id.firstText);
		secondText = (TextView) popupView.findViewById(R.id.secondText);
		hintText = (TextView) popupView.findViewById(R.id.hintText);
		iconView = (ImageView) popupView.findViewById(R.id.iconView);
		closeButton = (ImageButton) popupView.findViewById(R.id.closeButton);
		swapButton = (ImageButton) popupView.findViewById(R.id.swapButton);
		settingsButton = (ImageButton) popupView.findViewById(R.id.settingsButton);
		for (View view : new View[] {popupLayout, firstText, secondText, hintText, iconView, closeButton, swapButton, settingsButton}) {
			view.setOnClickListener(this);
		}
		hintText.setText(clipText);
		updateLabels();
	}

	@Override
	public void onClick(View v) {
		// A tap on the close button or on the root view opens the translation and then removes the
		// popup.
		if (v == closeButton || v == popupView) {
			MonetizationEvents.logEvent(this, "TTT_Popup_Click");
			openTranslation();
			hidePopup();
		}
		else if (v == swapButton) {
			// Toggles between indices 0 and 1 and stores that dictionary's key as LastOpenDict, so
			// the updateLabels call after the animation puts it first; from 0 with A, B the labels
			// end as "B", "A".
			int index = selectedIndex == 1 ? 0 : 1;
			DictionaryManager dm = DictionaryManager.getInstance(this);
			DictionaryInfo selected = dm.getDictionaries()[index];

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = sp.edit();
			edit.putString("LastOpenDict", selected.getFileKey());
			// commit writes synchronously, before the animation and the label refresh start.
			edit.commit();

			currentDict = selected;

			animateSwap();
			scheduleHide(10000);
			// On N and later this rebuilds the popup: hidePopup cancels the 10-second hide, and
			// below O showPopup schedules a 5-second one.
			showPopupFromClip();
		}
		else if (v == settingsButton) {
			// Open the settings
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction("com.fenlerel.msdict.intent.action.CLIPBOARD_SETTINGS");
			startActivity(intent);

			hidePopup();
		}
		else if (v == popupFrame || v == popupLayout || v == iconView || v == firstText || v == secondText || v == hintText) {
			scheduleHide(10000);
			showPopupFromClip();
		}
	}

	@Override
	public void onPrimaryClipChanged() {
		// Clips copied while the app's own UI is visible are ignored. Clips at 0, 400 and 1200 ms:
		// 400 is dropped (delta 400 < 1000), and 1200 is accepted because it is measured from 0;
		// only accepted clips move lastClipTime.
		if (!TTTProvider.isAppVisible(getApplication())) {
			if (lastClipTime != -1) {
				long currentTime = System.currentTimeMillis();
				long deltaTime = currentTime - lastClipTime;
				if (deltaTime < 1000)
					return;
				lastClipTime = currentTime;
			}
			else {
				lastClipTime = System.currentTimeMillis();
			}

			TTTSettingsStore.init(this);
			TTTSettingsStore settings = TTTSettingsStore.getInstance();
			// hasSavedData reads the data file again and overwrites the store's fields, so the
			// values read next come from disk.
			boolean settingsExist = settings.hasSavedData(this);
			boolean enabled = settings.isEnabled();
			String packageName = settings.getDictPackage();
			// Only the package stored as the dictionary package handles clips. If it is another
			// package, or the feature is disabled, this service stops itself.
			if (enabled && getPackageName().equals(packageName)) {
				MonetizationEvents.logEvent(this, "TTT_Clipboard_Changed");
				clipText = getClipText();
				if (!TextUtils.isEmpty(clipText)) {
					// Check if our app is not in foreground
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
						showByPreference(clipText);
					} else {
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
							if (!MSDictApp.isAppVisible())
								showByPreference(clipText);
						}
						else {
							if (lookupTask != null && !lookupTask.isCancelled()) {
								lookupTask.cancel(true);
							}
							lookupTask = new ForegroundAppCheckTask();
							lookupTask.execute(this);
						}
					}
				}
			}
			else {
				stopSelf();
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Removes the popup and detaches this listener; returning false leaves the touch
		// unconsumed.
		hidePopup();
		popupView.setOnTouchListener(null);
		return false;
	}

	/**
	 * Runs the process query in doInBackground and, on the main thread, shows the clip by
	 * preference only if no process of the app is in the foreground.
	 */
	private class ForegroundAppCheckTask extends AsyncTask<Context, Void, Boolean> {

		protected Boolean checkInForeground(Context... params) {
			final Context context = params[0].getApplicationContext();
			return isAppForeground(context);
		}

		private boolean isAppForeground(Context context) {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
			if (appProcesses != null) {
				// A prefix match, so any process whose name starts with the app's package prefix
				// counts, including secondary processes.
				String packageName = context.getString(R.string.app_package_prefix);
				for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
					if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
							&& appProcess.processName.startsWith(packageName))
						return true;
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			handleForegroundResult(result);
		}

		@Override
		protected Boolean doInBackground(Context... params) {
			return checkInForeground(params);
		}

		protected void handleForegroundResult(Boolean result) {
			super.onPostExecute(result);

			boolean appInForeground = result;
			// Reads the clipText field when the check finishes, so a clip copied during the check
			// is the one shown.
			if (!appInForeground && !TextUtils.isEmpty(clipText))
				showByPreference(clipText);
		}
	}
}
