/*
 * Stand-in for the cocos2d-x engine's activity, which no registry serves: only what the game's
 * code calls. Like the engine, it shows the view that onCreateView() makes as its content.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The engine wraps this view in a FrameLayout; this stub sets it directly as content.
		setContentView(onCreateView());
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}
}
