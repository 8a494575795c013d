/*
 * Ties the timed auto on/off screen to the activity_auto_internet layout, whatever layout id
 * BaseActivity asks for. Once the base class has bound its own views, initImageViews looks up this
 * screen's controls into fields it inherits, so the base class's listeners find them set.
 */
package com.lanvinix.activities;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvinix.toggleIt.R;

/**
 * The timed auto on/off screen: BaseActivity with its own layout and every view it uses bound.
 */
public class AutoInternetActivity extends BaseActivity {

	// BaseActivity asks for the schedule list's layout; this screen shows the one that holds its
	// views, banner included.
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(R.layout.activity_auto_internet);
	}

	@Override
	protected void initImageViews() {
		// The base bindings run first, then this screen's views are filled in.
		super.initImageViews();
		// Each cast must match the view's type in activity_auto_internet, or opening the screen
		// throws ClassCastException; an id missing from the layout leaves its field null.
		turnOnButton = (Button) findViewById(R.id.turnOnButton);
		turnOffButton = (Button) findViewById(R.id.turnOffButton);
		turnOnStatusText = (TextView) findViewById(R.id.turnOnStatusText);
		turnOffStatusText = (TextView) findViewById(R.id.turnOffStatusText);
		headerText = (TextView) findViewById(R.id.headerText);
		explanationText = (TextView) findViewById(R.id.explanationText);
		turnOnImage = (ImageView) findViewById(R.id.turnOnImage);
		turnOffImage = (ImageView) findViewById(R.id.turnOffImage);
		turnOnRepeatBox = (CheckBox) findViewById(R.id.turnOnRepeatBox);
		turnOffRepeatBox = (CheckBox) findViewById(R.id.turnOffRepeatBox);
		popUpMobileDataImage = (ImageView) findViewById(R.id.imageViewPopUpMobileDataOnOff);
		popUpWifiMobileImage = (ImageView) findViewById(R.id.imageViewPopUpWifiMobileSwitch);
		popUp2G3GImage = (ImageView) findViewById(R.id.imageViewPopUp2G3G);
	}
}
