/*
 * Shows every stored peer as a row with a checkbox and a tappable name, and writes the checkbox
 * states back as each peer's selected flag when OK is pressed. onCreate opens peerStore and builds
 * the layout parameters that loadPeers uses. onStart, and a RESULT_OK return from EditPeerAct,
 * both call loadPeers, which rebuilds the rows from the database. Tapping a name opens EditPeerAct
 * for that peer, and the add button opens it with no peer id; both use request code 9083. Checkbox
 * changes live only in the views until saveSelections runs, so a reload before then drops them.
 */
package gmin.app.personalradar.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;

import app.db.ConfigDatabase;
import app.db.PeerDbHelper;
import app.db.PeerRecord;
import app.db.PeerTable;
import app.db.ThemeHelper;

public class PeersMgmtAct extends Activity {

	LayoutParams rowParams, checkBoxParams, labelParams;
	Activity activity = this;
	ConfigDatabase configDb = null;
	PeerDbHelper peerStore = null;
	ContentValues values = null;
    /**
     * Carries the database id of its peer, so saveSelections can tie each box to its record
     * without relying on row position.
     */
    class PeerCheckBox extends CheckBox{
    	private long peerId;
    	public PeerCheckBox(Context context, long peerId) {
			super(context);
			this.peerId = peerId;
		}
		public long getPeerId() {
			return peerId;
		}
    }

	/**
	 * Walks each row in waitlist_ll, finds its PeerCheckBox and writes the flag as 1 when checked
	 * and 0 otherwise. Every listed peer is updated, not only the changed ones. It then returns
	 * RESULT_OK with an empty intent and closes.
	 */
	private void saveSelections() {

		ContentValues values = new ContentValues();

    	for (int i = 0; i < ((LinearLayout) findViewById(R.id.waitlist_ll)).getChildCount(); i++ ){
    		if (((LinearLayout)findViewById(R.id.waitlist_ll)).getChildAt(i) instanceof LinearLayout){
    			LinearLayout  row = (LinearLayout)((LinearLayout)findViewById(R.id.waitlist_ll)).getChildAt(i);
	        	for (int j = 0; j < row.getChildCount(); j++ ){
	        		if (row.getChildAt(j) instanceof  PeerCheckBox){
	        			long peerId = ((PeerCheckBox) row.getChildAt(j)).getPeerId();
	        			// Cleared for each box so each update carries only that peer's flag
	        			// column.
	        			values.clear();
	        			if (!((PeerCheckBox) row.getChildAt(j)).isChecked()){
	                    	values.put(getString(R.string.tc_peer_selected_flag), 0);
	        			}else {
	                    	values.put(getString(R.string.tc_peer_selected_flag), 1);
	        			}
	    				PeerTable.updatePeer(peerId, values, activity, peerStore);
	        		}
	        	}
    		}
    	}
    	setResult(Activity.RESULT_OK,  new Intent());
        finish();
	}
	/**
	 * Clears the list first, so repeated calls (onStart, then onActivityResult after an edit) do
	 * not duplicate rows. A null result leaves the list empty.
	 */
	private void loadPeers(){

		((LinearLayout)findViewById(R.id.waitlist_ll)).removeAllViews();
		ArrayList<PeerRecord> records = PeerTable.getAllPeers(activity, peerStore);
		if (records == null){
			return;
		}

		int textColor = ThemeHelper.getThemeColor(activity, R.attr.textWhiteColor);
		for (PeerRecord record : records){
	    	final long peerId = record.getPeerId();

	    	LinearLayout ll = new LinearLayout(activity);
	    	LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

	        PeerCheckBox peerCheckBox = new PeerCheckBox(activity,  peerId);
        	peerCheckBox.setGravity(Gravity.CENTER);
        	// Any flag value other than 0 shows as checked. The record must hold the flag, because
        	// the Integer is unboxed for the comparison.
        	if (record.getValues().getAsInteger(activity.getString(R.string.tc_peer_selected_flag)) == 0){
            	peerCheckBox.setChecked(false);
        	}else{
            	peerCheckBox.setChecked(true);
        	}
        	TextView peerTextView = new TextView(activity);
			ThemeHelper.applyTextAppearance(activity, peerTextView, R.style.dataForm_labelStyle);
			peerTextView.setTextColor(textColor);
			peerTextView.setText(record.getValues().getAsString(activity.getString(R.string.tc_peer_name)));
        	peerTextView.setMaxLines(1);
        	peerTextView.setEllipsize(TextUtils.TruncateAt.END);
        	peerTextView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        	peerTextView.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
        	peerTextView.setBackgroundResource(ThemeHelper.getThemeResourceId(activity, R.attr.todoRowBackground));
        	peerTextView.setClickable(true);
        	// Captures this row's peerId. EditPeerAct receives it as "pi" together with
        	// ACTION_PICK, and the add button sends neither.
        	peerTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent actIntent = new Intent(activity, EditPeerAct.class);
					actIntent.putExtra("pi", peerId);
					actIntent.setAction(Intent.ACTION_PICK);
					startActivityForResult(actIntent, 9083);
				}
			});

        	// checkBoxParams and labelParams are set in onCreate, which runs before the onStart
        	// call to loadPeers.
        	ll.addView(peerCheckBox, checkBoxParams);
        	ll.addView(peerTextView, labelParams);
        	((LinearLayout)findViewById(R.id.waitlist_ll)).addView(ll);
		}
    	findViewById(R.id.waitlist_ll).invalidate();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Reloads only when the editor reports RESULT_OK; onStart reloads on return as well.
			case 9083:
				if (resultCode == RESULT_OK){
					loadPeers();
				}
				break;
			default:
				break;
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		ThemeHelper.applyUiTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.peers_mgmt_act);

		configDb = new ConfigDatabase(getApplicationContext());
		// Used by loadPeers and saveSelections, and closed in onDestroy.
		peerStore = new PeerDbHelper(getApplicationContext());
		findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSelections();
			}
		});
		findViewById(R.id.add_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent actIntent = new Intent(activity, EditPeerAct.class);
				startActivityForResult(actIntent, 9083);
			}
		});
		rowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rowParams.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginH),
								1,
								activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginH),
								1);
		checkBoxParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		checkBoxParams.setMargins(0, 0, 0, 0);
		checkBoxParams.gravity = Gravity.CENTER_VERTICAL;

		// The label stretches across the row, so the area after the checkbox responds to taps.
		labelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		labelParams.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginH),
								activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginV),
								activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginH),
								activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginV));
		labelParams.gravity = Gravity.CENTER_VERTICAL;

    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the store only if onCreate got as far as creating it.
		if (peerStore != null) {
			peerStore.close();
		}

	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onStart() {
		// Runs on every start, so the list matches the database each time the screen comes back.
		super.onStart();
		loadPeers();
	}

}
