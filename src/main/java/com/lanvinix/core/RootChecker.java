package com.lanvinix.core;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;

public class RootChecker {
	public static boolean rootDetected = false, rootGranted;

	public static void checkRoot() {
		// Below API 21 nothing runs and rootDetected keeps its previous value, which is false at
		// start.
		if (Constants.apiLevel >= 21)
			try {
				rootDetected = runSuCommand("su");
				Log.d("", "Root Accessed");
			} catch (Exception e) {
				rootDetected = false;
				Log.d("", "Root Accessed Denied");
				e.printStackTrace();
			}
	}

	/**
	 * The result shows only that su could be started and waited for. The exit value is logged, not
	 * checked.
	 */
	public static boolean runSuCommand(String command) {
		rootGranted = false;
		try {
			Process proc = Runtime.getRuntime().exec("su");

			DataOutputStream os = new DataOutputStream(proc.getOutputStream());
			// Any other command is written before "exit" and needs its own trailing newline.
			if (!command.equals("su")) {
				os.writeBytes(command);
				os.flush();
			}
			os.writeBytes("exit\n");
			os.flush();
			proc.waitFor();
			os.close();
			Log.d("", "Root Exit Value : " + proc.exitValue());
			rootGranted = true;
		} catch (IOException e) {
			rootGranted = false;
		} catch (InterruptedException e) {
			rootGranted = false;
		} catch (Exception e) {
			rootGranted = false;
		}
		Log.d("", "Root Access");
		return rootGranted;
	}
}
