/*
 * Shows the tutorial overview layout as a screen that closes when its root layout is tapped.
 */
package com.evsatix.apphunter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

public class ShowcaseActivity extends Activity {
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorialoverview);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.overview_RelLayout);
		// The whole overlay acts as the dismiss button.
		layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});		
	}
}
