/*
 * Read-only screen that shows one storage plan's details, taken from a serialized StorageDetails
 * in the launching intent, and closes when the action bar's up button is pressed. Every view is
 * filled once in onCreate and never refreshed afterward.
 */
package com.mivolia.buzzapp;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivolia.buzzapp.models.StorageDetails;

public class MyStorageDetailsActivity extends BaseActivity {

	private ActionBar actionBar;
	
	private StorageDetails details;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_storage_details);
		
		// The intent must carry a StorageDetails under the "storage" extra; with no extras or
		// another type, this throws before any view is filled.
		details = (StorageDetails) getIntent().getExtras().getSerializable("storage");
		
		actionBar = getActionBar();
		if ( actionBar != null ) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setTitle(R.string.my_storage_detail_action_title);
		}
		
		
		TextView titleView = (TextView) findViewById(R.id.title);
		TextView descriptionView = (TextView) findViewById(R.id.description);
		TextView priceView = (TextView) findViewById(R.id.price);
		TextView availableStorageSpaceView = (TextView) findViewById(R.id.available);
		TextView maxSpaceView = (TextView) findViewById(R.id.max_space);
		
		View updateStorageBtn = findViewById(R.id.update_storage_btn);
		// The shared layout's update button is hidden, leaving the screen display-only.
		updateStorageBtn.setVisibility(View.GONE);
		
		
		titleView.setText(details.title);
		descriptionView.setText(details.description);
		
		priceView.setText(String.format(getString(R.string.price), details.price));
		maxSpaceView.setText(String.format(getString(R.string.space_allow), details.max_allowed_storage_mb));
		
		// The my_storage_details format receives available space first, then capacity, so its
		// placeholders must follow that order.
		availableStorageSpaceView.setText(String.format(getString(R.string.my_storage_details), details.storageAvailable, details.storageCapacity));
		availableStorageSpaceView.setVisibility(View.VISIBLE);
		
		View currentStorage = findViewById(R.id.current_storage_view);
		currentStorage.setBackgroundResource(R.drawable.drawable_input_fields);
		// Height is changed on the existing layout params so the box wraps its content; it takes
		// effect because it happens before the first layout pass.
		currentStorage.getLayoutParams().height =  RelativeLayout.LayoutParams.WRAP_CONTENT;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			 this.finish();
			 handled=true;
			break;
		default:
			handled =  super.onOptionsItemSelected(item);
		}
		return handled;
	}


}
