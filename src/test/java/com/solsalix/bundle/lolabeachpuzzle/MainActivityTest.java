/*
 * Robolectric tests drive MainActivity through its start-up checks against faked bundle manager
 * apps: install() registers a package as stopped, running() marks chosen ones as started, and
 * answer() registers a receiver that replies to the play query. Each test launches the activity
 * through start(), which idles the main looper so that posted dialogs and broadcasts settle. It
 * then reads the latest AlertDialog with prompt() and presses one of its buttons with click(),
 * which returns the next started intent. The trial count lives in the default SharedPreferences
 * and is read back with prefs(). Package setup must come before the launch or resume it is meant
 * to affect.
 */
package com.solsalix.bundle.lolabeachpuzzle;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.solsalix.libandroidutilities.MyReceiver;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Bundle manager packages; bundleAppsArePickedProThenEduThenConsumer expects them chosen in
	 * this order when several are installed.
	 */
	private static final String PRO = "com.solsalix.bundle.manager.pro";
	private static final String EDU = "com.solsalix.bundle.manager.edu";
	private static final String CONSUMER = "com.solsalix.bundle.manager";
	/**
	 * All six immersive flags together; the game view must carry exactly this set, not merely
	 * contain it.
	 */
	private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

	/**
	 * Robolectric gives each test a fresh application, so installed packages, preferences and
	 * receivers don't carry over between tests.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void withoutBundleAppAsksToInstallItAndOpensTheStorePage() {
		// Nothing is installed, so the install prompt is expected, and its positive button must
		// open Pro's store page through a market: link.
		MainActivity activity = launch();
		Intent store = click(prompt(R.string.installBundleTitle, R.string.installBundle), BUTTON_POSITIVE);
		assertEquals(market(PRO), store.getData());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void storePageFallsBackToTheWebWhenNothingHandlesMarket() {
		// With activity checks on, Robolectric throws when no activity resolves an intent; only
		// the web link is made resolvable, so the market link fails and the web fallback must be
		// taken.
		shadowOf(app).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + PRO));
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
		launch();
		assertEquals(web.getData(), click(prompt(R.string.installBundleTitle, R.string.installBundle), BUTTON_POSITIVE).getData());
	}

	@Test
	public void bundleAppNotRunningIsStartedInANewTask() throws Exception {
		// A launcher activity registered for the Edu package lets the positive button start the
		// app itself; without one, as in bundleAppsArePickedProThenEduThenConsumer, the button
		// opens the store page instead.
		install(EDU);
		ComponentName main = new ComponentName(EDU, EDU + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		MainActivity activity = launch();
		Intent started = click(prompt(R.string.checkLicense, R.string.gotoBundle), BUTTON_POSITIVE);
		assertEquals(main, started.getComponent());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitOfEachPromptClosesTheTaskAndALaunchBroughtToFrontFinishes() {
		// Three states in turn: nothing installed, Pro installed but stopped, then Pro started
		// with no answer registered, which gives the untitled activation prompt.
		launch();
		assertExits(prompt(R.string.installBundleTitle, R.string.installBundle));
		install(PRO);
		launch();
		assertExits(prompt(R.string.checkLicense, R.string.gotoBundle));
		running(PRO);
		MainActivity activity = launch();
		assertExits(prompt(0, R.string.activateBundle));
		assertTrue(activity.isFinishing());
		// A launch carrying FLAG_ACTIVITY_BROUGHT_TO_FRONT must finish at once.
		assertTrue(launch(launcherIntent().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)).isFinishing());
	}

	@Test
	public void bundleAppAnsweringOkToPlayLetsThePlayerIn() {
		install(PRO);
		running(PRO);
		// The answer OKtoPlay must let the player in with no prompt at all.
		answer("OKtoPlay");
		launch();
		// The first broadcast sent must be the play query, aimed at the receiver class inside the
		// Pro package.
		Intent query = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.solsalix.bundle.intent.CanIPlayGame", query.getAction());
		assertEquals(new ComponentName(PRO, MyReceiver.class.getName()), query.getComponent());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void firstTrialPlayIsAllowedAndCounted() {
		install(CONSUMER);
		running(CONSUMER);
		// With nothing stored, 1 is the expected answer, and accepting it stores 1.
		answer("1");
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, prefs().getInt("trialcounter", 0));
	}

	@Test
	public void trialCountGoesUpFromTheStoredOne() {
		install(CONSUMER);
		running(CONSUMER);
		// Stored 1 plus one gives 2, so the answer 2 is accepted and 2 is stored.
		prefs().edit().putInt("trialcounter", 1).commit();
		answer("2");
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(2, prefs().getInt("trialcounter", 0));
	}

	@Test
	public void trialCountIsSavedOnlyWithTheConsumerApp() {
		install(PRO);
		running(PRO);
		// The answer 1 is accepted with Pro too, but the count must not be written.
		answer("1");
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(prefs().contains("trialcounter"));
	}

	@Test
	public void answerOtherThanTheLocalCountAsksToActivateTheBundleApp() {
		install(PRO);
		running(PRO);
		// Nothing stored means 1 is expected; 2 differs, so the activation prompt appears and its
		// button opens Pro's store page.
		answer("2");
		launch();
		assertEquals(market(PRO), click(prompt(0, R.string.activateBundle), BUTTON_POSITIVE).getData());
	}

	@Test
	public void storedCountOfTwoEndsTheTrialAndEachResumeAsksAgain() {
		install(CONSUMER);
		running(CONSUMER);
		// A stored 2 ends the trial, and the count must stay at 2.
		prefs().edit().putInt("trialcounter", 2).commit();
		ActivityController<MainActivity> controller = start(launcherIntent());
		prompt(R.string.trialOver, R.string.activateBundle);
		assertEquals(2, prefs().getInt("trialcounter", 0));
		// With every bundle app stopped, resuming must run the check again and now ask to start
		// the app.
		running();
		controller.pause().resume();
		idle();
		prompt(R.string.checkLicense, R.string.gotoBundle);
	}

	@Test
	public void backKeyWithoutConsumerAppEndsTheTrialAndAsksToInstallIt() {
		MainActivity activity = launch();
		// Back with no consumer app sets the count to 100, and the install prompt then points to
		// the consumer app's store page rather than Pro's.
		pressBack(activity);
		assertEquals(100, prefs().getInt("trialcounter", 0));
		assertEquals(market(CONSUMER), click(prompt(R.string.installBundleTitle, R.string.installBundle), BUTTON_POSITIVE).getData());
	}

	@Test
	public void backKeyWithConsumerAppInstalledAsksToRunItUnlessItRuns() {
		install(PRO);
		install(CONSUMER);
		running(CONSUMER);
		MainActivity activity = launch();
		// Pro is installed but stopped, so the first prompt asks to start it; back while the
		// consumer app runs must not open another dialog.
		AlertDialog runPro = prompt(R.string.checkLicense, R.string.gotoBundle);
		pressBack(activity);
		assertSame(runPro, ShadowAlertDialog.getLatestAlertDialog());
		// Once all are stopped, back asks to start the consumer app, whose store page opens as it
		// has no launcher activity, and no trial count is written.
		running();
		pressBack(activity);
		assertEquals(market(CONSUMER), click(prompt(R.string.checkLicense, R.string.gotoBundle), BUTTON_POSITIVE).getData());
		assertFalse(prefs().contains("trialcounter"));
	}

	@Test
	public void gameViewIsFullScreenAndImmersive() {
		MainActivity activity = launch();
		View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(view instanceof Cocos2dxGLSurfaceView);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(IMMERSIVE, view.getSystemUiVisibility());
		// Framework fields read by reflection: the chooser must ask for RGB 5-6-5, no alpha, a
		// 16-bit depth buffer and an 8-bit stencil buffer.
		Object chooser = ReflectionHelpers.getField(view, "mEGLConfigChooser");
		String[] sizes = {"mRedSize", "mGreenSize", "mBlueSize", "mAlphaSize", "mDepthSize", "mStencilSize"};
		int[] expected = {5, 6, 5, 0, 16, 8};
		for (int i = 0; i < sizes.length; i++) {
			assertEquals(sizes[i], expected[i], (int) ReflectionHelpers.getField(chooser, sizes[i]));
		}
		// Clearing the flags and regaining focus must restore the full immersive set.
		view.setSystemUiVisibility(0);
		activity.onWindowFocusChanged(true);
		assertEquals(IMMERSIVE, view.getSystemUiVisibility());
	}

	@Test
	public void groupIsReadFromTheBundleAppAndDecoded() throws Exception {
		install(PRO);
		// The prefs are written through Pro's own package context; the stored value is URL-encoded
		// and must come back as Group 1.
		app.createPackageContext(PRO, 0).getSharedPreferences(PRO + ".v2.playerprefs", Context.MODE_PRIVATE).edit()
				.putString("selected_group", "Group%201").commit();
		launch();
		MainActivity activity = (MainActivity) MainActivity.getActivity();
		assertEquals("Group 1", activity.getGroup());
		assertEquals("", activity.getCustomerInfo());
	}

	@Test
	public void groupIsEmptyWhenTheBundleAppIsMissingOrHasNone() {
		MainActivity activity = launch();
		assertEquals("", activity.getGroup());
		// Installing Pro without writing its prefs still leaves the group empty.
		install(PRO);
		assertEquals("", activity.getGroup());
	}

	@Test
	public void nativeSideIsInitialisedAndReachesTheActivity() {
		// stdout is captured around the launch, where the native init message is printed, and
		// restored in finally so that a failing launch doesn't leave it redirected.
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		MainActivity activity;
		try {
			activity = launch();
		} finally {
			System.setOut(stdout);
		}
		assertTrue(out.toString().contains("LolasMath: Entering Java: nativeInit"));
		assertSame(activity, MainActivity.getActivity());
	}

	@Test
	public void bundleAppsArePickedProThenEduThenConsumer() {
		// Only the consumer and Edu apps are installed, and neither has a launcher activity, so
		// the button opens the store page of the one picked.
		install(CONSUMER);
		install(EDU);
		launch();
		assertEquals(market(EDU), click(prompt(R.string.checkLicense, R.string.gotoBundle), BUTTON_POSITIVE).getData());
		install(PRO);
		launch();
		assertEquals(market(PRO), click(prompt(R.string.checkLicense, R.string.gotoBundle), BUTTON_POSITIVE).getData());
	}

	private Intent launcherIntent() {
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	private MainActivity launch() {
		return launch(launcherIntent());
	}

	private MainActivity launch(Intent intent) {
		return start(intent).get();
	}

	private ActivityController<MainActivity> start(Intent intent) {
		// setup() takes the activity through create, start and resume and makes it visible; idle()
		// then runs what it posted to the main looper, such as its dialogs.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		return controller;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.dataDir = app.getDataDir() + "/" + packageName;
		// FLAG_STOPPED makes a fresh install count as not running until running() clears the flag.
		info.applicationInfo.flags = ApplicationInfo.FLAG_STOPPED;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/**
	 * Marks the listed bundle apps as started and the other installed ones as stopped. The task
	 * list stays empty, as other apps' tasks are not listed since API 21.
	 */
	private void running(String... packageNames) {
		// Packages that are not installed give null and are skipped, so call this after install();
		// called with no arguments, it stops all of them.
		List<String> started = Arrays.asList(packageNames);
		for (String packageName : new String[] {PRO, EDU, CONSUMER}) {
			PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(packageName);
			if (info == null) {
				continue;
			}
			if (started.contains(packageName)) {
				info.applicationInfo.flags &= ~ApplicationInfo.FLAG_STOPPED;
			} else {
				info.applicationInfo.flags |= ApplicationInfo.FLAG_STOPPED;
			}
		}
	}

	/** The bundle app's receiver answers the play query with this. */
	private void answer(String answer) {
		// RECEIVER_EXPORTED lets the registered receiver take the query from outside the app; its
		// answer goes back as the broadcast's result data.
		shadowOf(app).grantPermissions("com.solsalix.bundle.allowplaypermission");
		app.registerReceiver(new MyReceiver(answer), new IntentFilter("com.solsalix.bundle.intent.CanIPlayGame"),
				Context.RECEIVER_EXPORTED);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private static Uri market(String packageName) {
		return Uri.parse("market://details?id=" + packageName);
	}

	/** The prompt shown last, checked for its title (0: none) and message, and printed. */
	private AlertDialog prompt(int title, int message) {
		// This is the latest dialog of the whole test, so after a launch that shows none it is
		// still an earlier one; the printout helps follow a run.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence shownTitle = shadowOf(dialog).getTitle();
		CharSequence shownMessage = shadowOf(dialog).getMessage();
		System.out.println("Prompt: " + shownTitle + " / " + shownMessage);
		// A title of 0 means the dialog must show an empty title.
		assertEquals(title == 0 ? "" : app.getString(title), String.valueOf(shownTitle));
		assertEquals(app.getString(message), String.valueOf(shownMessage));
		return dialog;
	}

	/** Clicks a button of the prompt and returns the activity that this starts. */
	private Intent click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
		// getNextStartedActivity takes the next intent from Robolectric's queue, so each call sees
		// a later one and gives null when none was started.
		return shadowOf(app).getNextStartedActivity();
	}

	private void assertExits(AlertDialog dialog) {
		// The negative button must relaunch this activity with the EXIT extra and CLEAR_TOP, and a
		// launch with that intent must finish at once.
		Intent exit = click(dialog, BUTTON_NEGATIVE);
		assertEquals(new ComponentName(app, MainActivity.class), exit.getComponent());
		assertTrue(exit.getBooleanExtra("EXIT", false));
		assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(launch(exit).isFinishing());
	}

	private static void pressBack(MainActivity activity) {
		// onKeyDown is called directly, so only the activity's own handling runs; idle() lets any
		// prompt it posts appear.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}
}
