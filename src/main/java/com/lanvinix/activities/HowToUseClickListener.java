/*
 * Opens a dialog with the how-to-use layout and title on each click, after sending an analytics
 * event. Its text view gets a scrolling movement method so long help text scrolls inside the
 * dialog, and the OK button closes it.
 */
package com.lanvinix.activities;

import android.app.Dialog;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvinix.core.Analytics;
import com.lanvinix.toggleIt.R;

class HowToUseClickListener implements android.view.View.OnClickListener {
	final BaseActivity activity;

	HowToUseClickListener(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Analytics.sendEvent("UX", "HowToUseButton", "HTUOpen");
		// A new dialog is built on every click; none is kept on the activity.
		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.how_to_use_dialog);
		dialog.setTitle(activity.getString(R.string.howToUse));
		// set the custom dialog components - text, action button
		Button dialogButton = (Button) dialog.findViewById(R.id.okBtn);
		TextView textView = (TextView) dialog.findViewById(R.id.howToUseTV);
		textView.setMovementMethod(new ScrollingMovementMethod());
		dialogButton.setOnClickListener(new DismissHowToUseClickListener(
				this, dialog));
		dialog.show();
	}
}
