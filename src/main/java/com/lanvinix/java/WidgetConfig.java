package com.lanvinix.java;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.lanvinix.toggleIt.R;
import com.lanvinix.widgets.SwitchMobileDataWidget;

/**
 * Configuration screen of SwitchMobileDataWidget, opened by the launcher when the widget is
 * placed; its image button reports the mobile-data state when clicked.
 */
public class WidgetConfig extends Activity implements View.OnClickListener {
	
	Context context;
	int appWidgetId;
	MobileDataManager mobileDataManager = new MobileDataManager();
	
	@Override
	public void onClick(View v) {
		final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.mobile_data_widget_);
		// This is the TYPE_MOBILE network's connected state, not whether the data setting is
		// enabled.
		boolean isMobileDataOn = mobileDataManager.isMobileDataConnected(WidgetConfig.this);
		
		if (!isMobileDataOn)
			views.setImageViewResource(R.id.mobileDataImgBtn, R.drawable.mobile_data_off);
		else
			views.setImageViewResource(R.id.mobileDataImgBtn, R.drawable.mobile_data_on);
		AppWidgetManager.getInstance(context).updateAppWidget(
				new ComponentName(context, SwitchMobileDataWidget.class), views);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_data_widget_);
		
		ImageView mobileDataWidgetImgBtn = (ImageView)findViewById(R.id.mobileDataImgBtn);

	    // Kept so onClick can reach the package name.
	    context = this;
	    // The launcher keeps the placed widget only on RESULT_OK with its id.
	    appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	    setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
	   		
		mobileDataWidgetImgBtn.setOnClickListener(this);
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// A widget with a configuration screen gets no first update from the launcher, so the
		// provider's own update sets its click and icon when this screen is left.
		new SwitchMobileDataWidget().onUpdate(this, AppWidgetManager.getInstance(this), new int[] {appWidgetId});
	}

}
