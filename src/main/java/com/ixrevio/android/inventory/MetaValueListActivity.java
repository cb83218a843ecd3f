/*
 * Base screen for sample-metadata lists: it inflates a shared layout holding a list view and a
 * progress bar, and exposes both to subclasses. List rows that are BaseListItem run their own
 * click action. Subclasses report failures through a dialog whose OK button closes the screen.
 */
package com.ixrevio.android.inventory;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ixrevio.android.MainActivity;
import com.ixrevio.android.R;
import com.ixrevio.android.widget.sectionedlist.BaseListItem;

public abstract class MetaValueListActivity extends AppCompatActivity {

	protected ListView listView;
	protected ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_inventory_list_view);

		listView = (ListView) findViewById(R.id.listview_sample_sheet);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Rows of any other type are ignored on click.
				Object item = listView.getItemAtPosition(position);
				if (item instanceof BaseListItem) {
					((BaseListItem) item).executeClickAction();
				}
			}
		});

		progressBar = (ProgressBar) findViewById(R.id.progress);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's home/up button just closes this screen and does not navigate up
		// explicitly.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void showFailureDialogAndFinish(int messageId) {
		// A title ID of -1 tells the two-argument version to leave out the title.
		showFailureDialogAndFinish(-1, messageId);
	}
	/**
	 * With CLEAR_TOP, any activities above an existing MainActivity in the task are closed instead
	 * of stacking a new copy.
	 */
	public void inventoryFinished(View view){
		finish();
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.anim_do_nothing, R.anim.slide_exit_bottom);
	}
	protected void showFailureDialogAndFinish(int titleId, int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Negative IDs are treated as absent, so a dialog can have only a title, only a message,
		// or neither.
		if (titleId >= 0) {
			builder.setTitle(titleId);
		}
		if (messageId >= 0) {
			builder.setMessage(messageId);
		}

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The screen closes only after the user confirms, so the error stays visible until
				// OK is pressed.
				finish();
			}
		}).create().show();
	}
}
