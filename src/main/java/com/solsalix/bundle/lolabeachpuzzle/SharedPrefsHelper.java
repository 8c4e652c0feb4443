/*
 * Holds the game activity and, on construction, passes a weak reference to itself to native code,
 * so the native side can reach it without keeping it alive.
 */
package com.solsalix.bundle.lolabeachpuzzle;

import android.app.Activity;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;

public class SharedPrefsHelper {

	    private native void initJNI(Object weakSelf);   
	    protected Activity mActivity;
	    protected String group;
		
	    public SharedPrefsHelper(Cocos2dxActivity theActivity) {
	        mActivity = theActivity;
	        initJNI(new WeakReference<SharedPrefsHelper>(this));
	    }

	    private static void nativeInit() {
	    	System.out.println("LolasMath: Entering Java: nativeInit");
	    }
	    
	  
}
