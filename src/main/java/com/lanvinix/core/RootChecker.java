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
	 * Granted only when su exits with 0; a denied prompt makes su exit with another value.
	 */
	public static boolean runSuCommand(String command) {
		rootGranted = false;
		Process proc = null;
		try {
			proc = Runtime.getRuntime().exec("su");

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
			rootGranted = proc.exitValue() == 0;
		} catch (IOException e) {
			rootGranted = false;
		} catch (InterruptedException e) {
			rootGranted = false;
		} catch (Exception e) {
			rootGranted = false;
		} finally {
			// Also closes the streams left open when a write or the wait failed.
			if (proc != null)
				proc.destroy();
		}
		Log.d("", "Root Access");
		return rootGranted;
	}
}
