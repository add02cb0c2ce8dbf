// Stand-in for Unity's Android player, which is not rebuilt: a blank view, and messages to the game are printed.
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	public UnityPlayer(Context context) {
		super(context);
	}

	public void pause() {}

	public void resume() {}

	public void quit() {}

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		System.out.println("UnitySendMessage " + gameObject + "." + methodName + "(" + message + ")");
	}
}
