/*
 * Gates a Cocos2d-x puzzle game behind a separate bundle manager app. onCreate picks the first
 * installed of the pro, edu and consumer packages and sets isStarted, or shows a dialog asking the
 * user to start or install that app. Each onResume with isStarted set sends an ordered broadcast
 * to the chosen package. Its result data either grants play, carries a trial count checked against
 * a counter in default shared preferences, or leads to a dialog sending the user to the bundle app
 * or its store page. Group data is read on demand from the bundle app's preferences through a
 * package context.
 */
package com.solsalix.bundle.lolabeachpuzzle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import java.net.URLDecoder;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class MainActivity extends Cocos2dxActivity{

	private Cocos2dxGLSurfaceView glSurfaceView;
	protected SharedPrefsHelper mSharedPrefsHelper;
	protected String		 mCurrentGroup;
	protected String	 mCustomerInfo;
	/**
	 * Set to the most recently created instance in onCreate and handed out by the static
	 * getActivity.
	 */
	protected static Activity mActivity = null;

	/**
	 * When true, the next onResume queries the bundle app. It is set once the bundle is known to
	 * be running or the user was sent to it, and cleared after a trial check passes or on dismiss
	 * handling.
	 */
	private Boolean isStarted = false;
	/**
	 * Trial count last parsed from the bundle's broadcast reply; it keeps its previous value when
	 * a reply doesn't parse.
	 */
	private static int bundleTrials;
	private boolean mHasChecked = false;		// also indicates if checkTrial() has already been called
	/**
	 * Maximum number of trial plays; checkTrial refuses once the stored counter reaches it.
	 */
	private static int trialtimes = 2;
	/**
	 * Local trial count produced by checkTrial and compared with bundleTrials in compareTrial.
	 */
	private static int trialsUsed;
	/**
	 * Set whenever the run or install dialog is shown; it gates handleDismissAlert and the
	 * back-key handling.
	 */
	private boolean isAlert = false;
	private static String PACKAGE_NAME;
	private final String PACKAGE_NAME_PRO = "com.solsalix.bundle.manager.pro";
	private final String PACKAGE_NAME_CONSUMER = "com.solsalix.bundle.manager";
	private final String PACKAGE_NAME_EDU = "com.solsalix.bundle.manager.edu";
	private SharedPreferences mPref = null;
	private String mBundleName = "";		// name of the selected bundle app. ex: com.solsalix.bundle.manager.pro

	static {
        // Loaded when the class initializes, before any instance exists, so native methods such as
        // SharedPrefsHelper.initJNI can bind.
        System.loadLibrary("beachpuzzle");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Constructing the helper registers it with native code through initJNI.
        mSharedPrefsHelper = new SharedPrefsHelper(MainActivity.this);
        mActivity = this;
        
        PACKAGE_NAME = getApplicationContext().getPackageName();
        // Both counters start at 102 (trialtimes + 100), above the limit, so a reply that never
        // parses as a number can't pass the bundleTrials <= trialtimes check in startBundleTest.
        trialsUsed = trialtimes + 100;
        bundleTrials = trialtimes + 100;
	 		
        // The dialogs' exit buttons relaunch this activity with EXIT set, so finishing here,
        // before any bundle lookup, ends the game.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }
        
        int intentFlags = getIntent().getFlags();
        
        // Set when the launch only brings an existing task forward, so this extra instance closes
        // itself.
        if ((intentFlags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
        	// activity is already running: stop this launcher
        	System.out.println("  ___-_--_ ACTIVITY RUNNING ALREADY. Stop this launcher!°!!");
        	finish();
        	
        }else{
        	
        // Packages are tried in the order pro, edu, consumer, and the first installed one becomes
        // mBundleName. If it is already running the resume check can start at once; otherwise the
        // user is asked to open it first.
        if ( (isPackageExisted(PACKAGE_NAME_PRO) )) {

            mBundleName = PACKAGE_NAME_PRO;

            if (isPackageRunning(PACKAGE_NAME_PRO)){isStarted = true;}
            else {askToRunBundleApp(PACKAGE_NAME_PRO);}

        } else if ( (isPackageExisted(PACKAGE_NAME_EDU) )) {

            mBundleName = PACKAGE_NAME_EDU;
            
            if (isPackageRunning(PACKAGE_NAME_EDU)){isStarted = true;}
            else {askToRunBundleApp(PACKAGE_NAME_EDU);}

        } else if ((isPackageExisted(PACKAGE_NAME_CONSUMER) )) {

            mBundleName = PACKAGE_NAME_CONSUMER;

            if (isPackageRunning(PACKAGE_NAME_CONSUMER)){isStarted = true;}
            else {askToRunBundleApp(PACKAGE_NAME_CONSUMER);}

        } else { // NO BUNDLE APP INSTALLED AT ALL

            	// ask to Install pro-version by default
            	mBundleName = PACKAGE_NAME_PRO;
                // With nothing installed the pro store page is offered, yet isStarted is set, so
                // onResume still sends the query to the pro package.
                askToInstallBundleApp(PACKAGE_NAME_PRO);
                isStarted = true;
        }

        }
    }
    
    public Cocos2dxGLSurfaceView onCreateView() {
      glSurfaceView = new Cocos2dxGLSurfaceView(this);
      // glSurfaceView must be assigned before this call, because hideSystemUI dereferences it.
      hideSystemUI();
      // Requests RGB565 colour, no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
      glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
      return glSurfaceView;
    }
    
    //Hide the nav/status bar again whenever the window regains focus.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      if (hasFocus)
        hideSystemUI();
    }
    //Hide the nav/status bar.
    private void hideSystemUI() {
      // Immersive sticky mode exists only from API 19, so older devices keep their bars.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        glSurfaceView.setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }

    /**
     * Re-reads the bundle app's preferences on every call, so the value follows changes made
     * there.
     */
    public String getGroup(){
    	getSharedPrefsFromWidget();
		System.out.println("return current: " + mCurrentGroup);
	    return mCurrentGroup;
	}
	public String getCustomerInfo(){
		getSharedPrefsFromWidget();
		return mCustomerInfo;
	}

	/**
	 * Resets mCurrentGroup to empty, then opens a context for mBundleName and reads selected_group
	 * from its <package>.v2.playerprefs file. A non-empty value is URL-decoded as UTF-8, and the
	 * raw string stays if decoding throws. When the package is not found the group stays empty and
	 * mCustomerInfo keeps its previous value, which is null before the first successful read.
	 */
	private void getSharedPrefsFromWidget(){
		Context mAppContext = null;
		mCurrentGroup = "";
     	System.out.println("LolaPuzzle: Fetching shared preferences from Widget");

		String bundlePackageName = getBundlePackageName();

        try {
        	mAppContext = this.createPackageContext(bundlePackageName,0);
        	System.out.println ("LolaPuzzle: Context from Widget received as  :"+mAppContext);
        } catch(PackageManager.NameNotFoundException e) {
         	System.out.println ("LolaPuzzle: Name not found exception");
         	e.getStackTrace();
        }
        
        if (mAppContext != null) {
        	System.out.println("Lola GAME : Get SharedPreferences from " + bundlePackageName + ".v2");

        	// Only logged; the read goes ahead whether or not the bundle app runs.
        	if ( !isPackageRunning(bundlePackageName) )
        		System.out.println("Lola GAME : " + bundlePackageName + " IS NOT RUNNING");

        	SharedPreferences prefs = mAppContext.getSharedPreferences(bundlePackageName + ".v2.playerprefs", MODE_PRIVATE);
        	String grp = prefs.getString("selected_group","");
        	mCurrentGroup = grp;

     		System.out.println("LolasMath sharedPref groups = "+grp);

     		if ( (grp != "") && (!grp.isEmpty()) ) {
     			try
     			{
     			   mCurrentGroup = URLDecoder.decode(grp, "UTF-8");
     			}
     			catch (Exception e)
     			{
     			   e.printStackTrace();
     			}
     		}else {
     			System.out.println("LolasMath:  Current Group info EMPTY !!!");
     		}
     		mCustomerInfo = "";
        }
		
	}

	/**
	 * Static accessor typed as Object, returning the instance stored in onCreate, or null before
	 * any onCreate.
	 */
	public static Object getActivity() {
		return mActivity;
	}

    @Override
    public void onResume() {
        super.onResume();
        	// Each return to the foreground re-runs the play query while isStarted holds, for
        	// example after coming back from the bundle app.
        	if (isStarted) {
        		startBundleTest(getBundlePackageName());
        	}
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


	private String getBundlePackageName() {
		return mBundleName;
	}


	/**
	 * Shows a dialog that can't be cancelled. OK opens the package or its store page and finishes
	 * this activity; the exit button relaunches this activity with EXIT to close it. The dialog is
	 * built on the UI thread, so callers need not be on it.
	 */
	public void askToInstallBundleApp(final String packageName)
	{
		runOnUiThread(new Runnable() {
			public void run()
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
				dialog.setTitle(R.string.installBundleTitle);
				dialog.setMessage(R.string.installBundle);

				dialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						launchBundle(packageName);
					}
				});
				
				dialog.setNegativeButton(R.string.exitButton,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// With a standard launch mode, CLEAR_TOP finishes this instance and
						// creates a new one, whose onCreate sees EXIT and finishes.
						Intent updateAc = new Intent(getApplicationContext(), MainActivity.class);
			            updateAc.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			            updateAc.putExtra("EXIT", true);
			            startActivity(updateAc);
					}
				});

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						handleDismissAlert();
					}
				});
				isAlert = true;
				dialog.setCancelable(false);
				dialog.show();

			}
		});
		return;
	}

	//Launcher : ask the user to start the bundle app
	public void askToRunBundleApp(final String packageName)
	{
		runOnUiThread(new Runnable() {
				public void run()
				{
					AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
					dialog.setTitle(R.string.checkLicense);
					dialog.setMessage(R.string.gotoBundle);

					dialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int which) {
							launchBundle(packageName);
							isStarted = true;
						}
					});
					
					dialog.setNegativeButton(R.string.exitButton,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							Intent updateAc = new Intent(getApplicationContext(), MainActivity.class);
				            updateAc.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				            updateAc.putExtra("EXIT", true);
				            startActivity(updateAc);
						}
					});
					
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
			                      handleDismissAlert();
                        }
					});
					isAlert = true;
					dialog.setCancelable(false);
					dialog.show();
				}
			});
			return;
	}


	//Launcher : ask to activate the bundle app once trial play is not allowed
	public void resumeGotoBundleApp(final String packageName) {
		System.out.println("   RESUMEGOTOBUNDLEAPP " + packageName);
		System.out.println("  -_--_--__--_-__-__-__--__--_--_-_--______");
		System.out.println("  -_--_--__--_-__-__-__--__--_--_-_--______");
		if ( isPackageExisted(packageName) ) {  					// Bundle App Exists
			if (isPackageRunning(packageName)) {					// BundleApp also running, show dialog:
                runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);

                        // Only the consumer package constant gets the trial-over title; other
                        // packages get the message alone.
                        if ((packageName == PACKAGE_NAME_CONSUMER) ) {
                            dialog.setTitle(R.string.trialOver);
                        }

                        dialog.setMessage(R.string.activateBundle);

                        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                launchBundle(packageName);
                            }
                        });

                        dialog.setNegativeButton(R.string.exitButton,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                Intent updateAc = new Intent(getApplicationContext(), MainActivity.class);
                                updateAc.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                updateAc.putExtra("EXIT", true);
                                startActivity(updateAc);
                                // Unlike the other exit buttons, this one also finishes the
                                // current instance directly.
                                finish();
                            }
                        });

                        dialog.setCancelable(false);
                        dialog.show();
                    }
                });

				//Ask to run bundle app with dialog
			}else{
				askToRunBundleApp(packageName);
			}
		}else {  // Bundle app not installed
			isStarted = true;
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back while a dialog flag is set goes through the same handling as a cancelled dialog,
		// and the key still reaches the default handling afterwards.
		if((keyCode == KeyEvent.KEYCODE_BACK)&&(isAlert))	{
			handleDismissAlert();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Falls back to the consumer package. If it is installed and running, isStarted is cleared; if
	 * installed but stopped, the user is asked to run it. If it is absent, trialcounter is forced
	 * to 100, at least trialtimes, so checkTrial will refuse play, and the user is asked to
	 * install it.
	 */
	public void handleDismissAlert() {
		System.out.println("  -_--_ HANDLE DISMISS _--____");
		if (isAlert) {
			// check if consumer app is installed:
			if ( isPackageExisted(PACKAGE_NAME_CONSUMER)) {
			// check if consumer app is running
  				if (isPackageRunning(PACKAGE_NAME_CONSUMER)) {
						isStarted = false;
				} else {
  					// consumer package is available but not running
  					askToRunBundleApp(PACKAGE_NAME_CONSUMER);
  				}
			} else {
  				// consumer app is not installed
  				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
  				SharedPreferences.Editor editor = settings.edit();
  				editor.putInt("trialcounter", 100);
  				editor.commit();
  				askToInstallBundleApp(PACKAGE_NAME_CONSUMER);
  				isStarted = false;
			}
		}
	}

	/**
	 * A package counts as installed when getPackageInfo finds it; the metadata it loads is
	 * discarded.
	 */
	public boolean isPackageExisted(String targetPackage){
	      PackageManager pm=getPackageManager();
	      try {
	         pm.getPackageInfo(targetPackage,PackageManager.GET_META_DATA);
	      } catch (PackageManager.NameNotFoundException e) {
	          return false;
	      }
	      return true;
	 }

	 /**
	  * True when any running task's base activity belongs to the package. Since API 21 the task
	  * list holds only this app's own tasks; there a package counts as running once it has been
	  * started and not force-stopped since, as it then gets broadcasts.
	  */
	 public boolean isPackageRunning(String targetPackage) {
		 boolean isRunning=false;
		 ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		 List<ActivityManager.RunningTaskInfo> mTaskList = mActivityManager.getRunningTasks(Integer.MAX_VALUE);
		 for(int i = 0; i < mTaskList.size() ; i++)
		 {
		     // The loop scans every task without stopping, so a single match is enough.
		     if (mTaskList.get(i).baseActivity.getPackageName().equals(targetPackage))
		     {
		    	 isRunning=true;
		     }
		 }
		 // The stopped-flag fallback runs only when no task matched.
		 if (!isRunning && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			 try {
				 isRunning = (getPackageManager().getApplicationInfo(targetPackage, 0).flags & ApplicationInfo.FLAG_STOPPED) == 0;
			 } catch (PackageManager.NameNotFoundException e) {
				 // not installed, so not running
			 }
		 }
		 return isRunning;
	}

	/**
	 * Starts the package's launcher activity in a new task, or opens its store page when it has
	 * none, and finishes this activity either way.
	 */
	private void launchBundle(String packageName) {
		PackageManager pm = this.getPackageManager();
	  	Intent newactIntent = pm.getLaunchIntentForPackage(packageName);

	  if (newactIntent!=null){
		  newactIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		  this.startActivity(newactIntent);
	  }else {
			gotoBundleInAppStore(newactIntent, packageName);
	  }
	  this.finish();
	}

	/**
	 * The mainIntent argument is replaced, so callers may pass null. The market: scheme is tried
	 * first, with a fallback to the web store page when no app handles it; both paths end by
	 * finishing.
	 */
	public void gotoBundleInAppStore(Intent mainIntent, final String appPackageName) {
		try {
			    mainIntent = new Intent(Intent.ACTION_VIEW);
			    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mainIntent.setData(Uri.parse("market://details?id=" + appPackageName));
				this.startActivity(mainIntent);

			} catch (ActivityNotFoundException e) {
				mainIntent = new Intent(Intent.ACTION_VIEW);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mainIntent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
				this.startActivity(mainIntent);
			}
		this.finish();
	}

	/**
	 * Returns false once the stored trialcounter is at least trialtimes. Below that, the stored
	 * count is incremented once per activity instance, since mHasChecked stops repeat increments
	 * across resumes; with no stored key the count is 1. The count is written here only when the
	 * consumer package is installed. Example: stored 1 becomes 2, is saved and returns true; the
	 * next launch reads 2 and returns false.
	 */
	private boolean checkTrial() {
		boolean b_OK_2_play = true;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	    if (settings.contains("trialcounter")) {
	        trialsUsed = settings.getInt("trialcounter", 3);

	        if (trialsUsed >= trialtimes) {
	        	System.out.println("Beiz App: trial OVER --- count =  " +  String.valueOf(trialsUsed));
	        	System.out.println("Beiz App: trial OVER --- TRIALTIMES =  " +  String.valueOf(trialtimes));
	        	b_OK_2_play = false;
	        	return b_OK_2_play;
	        }
	        else {
	        	if ( !mHasChecked ) {
	        		trialsUsed++;
	        	}
	        	mHasChecked = true;
	        	System.out.println("Beiz App: trialcount (from shared prefs +1) =  " +  String.valueOf(trialsUsed));
	        }
        } else {
           		trialsUsed = 1;
           		System.out.println("Beiz App: trialcount =  " +  String.valueOf(trialsUsed));
        }
		//If consumer version installed, save to prefs else not:
		if ( isPackageExisted(PACKAGE_NAME_CONSUMER)) {
			SharedPreferences.Editor editor = settings.edit(); // put into new sharedpref
			editor.putInt("trialcounter", trialsUsed);
			editor.commit();
			System.out.println("Beiz App: trialcount saved --- " + String.valueOf(trialsUsed));
		} else {
			System.out.println("Beiz App: trialcount NOT saved ---because bundle manager not existing " + String.valueOf(trialsUsed));
		}
		return b_OK_2_play;
	}

	/**
	 * True only when the bundle's reported count equals the local trialsUsed.
	 */
	private boolean compareTrial(int bundlesCount) {
		boolean ca = false;
		if (bundlesCount == trialsUsed ) {ca = true;}
		return ca;
	}

	/**
	 * Sends CanIPlayGame to the bundle's receiver, restricted to holders of the allow-play
	 * permission. This app's package name is the initial result data, so an untouched reply comes
	 * back as that name.
	 */
	private void startBundleTest(String bundlePackageName) {
		System.out.println("Beiz App, packagename for iIntent sender = " + PACKAGE_NAME);
		Intent iIntent = new Intent();
		iIntent.setAction("com.solsalix.bundle.intent.CanIPlayGame");
		iIntent.setComponent(new ComponentName(bundlePackageName,"com.solsalix.libandroidutilities.MyReceiver"));
		System.out.println("Beiz App, sending intent for bundleApp = " + iIntent);
		final String targetPackage = bundlePackageName;
		sendOrderedBroadcast(iIntent,"com.solsalix.bundle.allowplaypermission",new BroadcastReceiver() {

			@SuppressLint("NewApi")
			public void onReceive(Context context, Intent intent) {
				String info = null;
				// Result data as left by the last receiver in the ordered chain. OKtoPlay grants
				// play outright, and a number is the bundle's trial count. Anything else,
				// including the untouched package name, fails to parse below.
				info = this.getResultData();
				System.out.println("Beiz App, result for Can I Play query = " + info);
				if ( (info != null) && (info.equals("OKtoPlay"))) {
					System.out.println("Beiz App: response from intent = " + info);
				}else {
					System.out.println("CHECK TRIAL");
					// Example: with no stored key, trialsUsed is 1; a reply of 1 matches and is at
					// most 2, so play continues. A reply of 2, or an unparseable one that leaves
					// bundleTrials at 102, falls through to resumeGotoBundleApp.
					boolean cp = checkTrial();
					if (cp) {
						// Cleared even when the comparison then fails; resumeGotoBundleApp may set
						// it again.
						isStarted = false;
						try{
							  bundleTrials = Integer.parseInt(info);
							} catch(NumberFormatException e) {
							  // keep the previous trial count
							}
						if (compareTrial(bundleTrials) && (bundleTrials <= trialtimes) )  {
							System.out.println("Beiz App: Trial Play allowed : n = " + info);
							return;
						}
					}
					// trial play not allowed: ask to activate the bundle app
					resumeGotoBundleApp(targetPackage);
				}

            }    },null,-1,PACKAGE_NAME,null);
	}

}
