/*
 * Stand-in for the cocos2d-x engine's activity, which is not rebuilt here: it only loads
 * the game's native library (stubs/jni), as the engine does when its activity is created.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only loads the library, whereas the engine's own onCreate also sets up its GL view and
		// renderer.
		System.loadLibrary("cocos2dcpp");
	}
}
