/*
 * Native entry points the activity calls to grant gems and toggle the wait scene.
 */
package com.fenberio.candyblast;

public class JniNativeClass {

    public static native void jnigetGems(int gems);
    public static native void waitScene(boolean visi);
}
