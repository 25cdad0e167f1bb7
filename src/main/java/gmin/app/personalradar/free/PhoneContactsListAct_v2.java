/*
 * Lets the user pick phone contacts and returns their phone numbers or e-mail addresses to the
 * caller as one comma-separated string. The caller sets "ct" to filter contacts by type and may
 * pass "svi"; both are echoed back in the result. onCreate asks for permissions. onStart, and a
 * granted permission result after 400 ms, each start LoadContactsTask, which reads the contact
 * list off the UI thread into contactRows and then rebuilds the rows under a select-all checkbox.
 * Pressing OK runs finishWithSelection, which reads the checked boxes and closes the screen with
 * RESULT_OK.
 */
package gmin.app.personalradar.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import app.db.ContactHelper;
import app.db.PeerDbHelper;
import app.db.PermissionHelper;
import app.db.ThemeHelper;

public class PhoneContactsListAct_v2 extends Activity {
	Activity activity = this;
	PeerDbHelper dbHelper = null;
	Handler handler = new Handler();
	int contactType = 0; //1 for only tel number(s) ; 2 for only e-mail(s) ; other for all
	/**
	 * -1 means the caller passed no "svi", and the result then leaves it out.
	 */
	int sendViaId = -1;
	/**
	 * Written by LoadContactsTask in the background and read in onPostExecute. Each entry is a
	 * name followed by "cxn:" and a numeric contact id.
	 */
	private String[] contactRows;
	/**
	 * The id ties a box to its contact for finishWithSelection. The value -1 marks the select-all
	 * box, so it is never sent as a contact.
	 */
	class ContactCheckBox extends CheckBox{
		private int contactId;
		public ContactCheckBox(Context context, int contactId) {
			super(context);
			this.contactId = contactId;
		}
		int getContactId() {
			return contactId;
		}
	}

	/**
	 * Puts a row at index 0 of data_rows that holds a checkbox with id -1 and a plain button, both
	 * sized by cbParam. Checking or clearing that box sets every ContactCheckBox in the list the
	 * same way.
	 */
	private void addSelectAllRow(LayoutParams cbParam) {
    	ViewGroup dataFormRows = ((LinearLayout)findViewById(R.id.data_rows));

        /*first table row is select/unselect all row
         * */
        LinearLayout row1 = new LinearLayout(activity);
        row1.setOrientation(LinearLayout.HORIZONTAL);
        row1.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Matches a contact row's own left padding plus its layout margin, so this box lines up
        // with the contact checkboxes.
        int margins = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) + activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
        row1.setPadding(margins, 0, 0, 0);

        ContactCheckBox cb = new ContactCheckBox(getApplicationContext(), -1 );
        cb.setPadding(0, 0, 0, 0); 
        cb.setButtonDrawable(ThemeHelper.getThemeResourceId(activity, R.attr.cb_custom));
        row1.addView(cb, cbParam);
        
        Button v = new Button(getApplicationContext());
        v.setBackgroundColor(0xcccccc);
        row1.addView(v, cbParam);

        dataFormRows.addView(row1, 0);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// The loop also reaches the select-all box itself, whose state already matches.
				// Any failure on a single box is ignored.
				for (int i = 0; i < ((LinearLayout)findViewById(R.id.data_rows)).getChildCount(); i++ ){
		    		if (((LinearLayout)findViewById(R.id.data_rows)).getChildAt(i) instanceof LinearLayout){
		    			LinearLayout  row = (LinearLayout)((LinearLayout)findViewById(R.id.data_rows)).getChildAt(i);
			        	for (int j = 0; j < row.getChildCount(); j++ ){
			        		if (row.getChildAt(j) instanceof ContactCheckBox){
			        			try{
				        			((ContactCheckBox)row.getChildAt(j)).setChecked(isChecked);
			        			}catch(Exception e){
			        			}
			        		}
			        	}
		    		}
		    	}

			}
		});

	}
	/**
	 * Each call starts a new task, so onStart and the permission callback can each trigger a full
	 * reload.
	 */
	private void loadContacts(){

		new LoadContactsTask().execute();
	}
	/**
	 * With contactType 1 and two checked numbers "123" and "456", selection becomes "123,456". For
	 * any other type each contact gives its number, or its address when it has no number.
	 */
	private void finishWithSelection(){
        String selection = "";

    	// Uses only checked ContactCheckBoxes with a real id, and fetches each contact's values
    	// again by that id.
    	for (int i = 0; i < ((LinearLayout) findViewById(R.id.data_rows)).getChildCount(); i++ ){
    		if (((LinearLayout)findViewById(R.id.data_rows)).getChildAt(i) instanceof LinearLayout){
    			LinearLayout  row = (LinearLayout)((LinearLayout)findViewById(R.id.data_rows)).getChildAt(i);
	        	for (int j = 0; j < row.getChildCount(); j++ ){
	        		if (row.getChildAt(j) instanceof  ContactCheckBox && ((ContactCheckBox) row.getChildAt(j)).isChecked()
	        				&& ((ContactCheckBox) row.getChildAt(j)).getContactId() != -1){
	        			ContentValues values = ContactHelper.getContactValues(activity, ((ContactCheckBox) row.getChildAt(j)).getContactId());
	    		    	// The comma goes before every item except the first, so the string never
	    		    	// ends with a separator.
	    		    	if (selection.length()>0) {
	    		    		selection += ",";
	    		    	}
	        			if (contactType==1){
		        			selection += values.getAsString("tn").trim();
	        			}else if (contactType==2){
		        			selection += values.getAsString("em").trim();
	        			}else{
		        			selection += values.getAsString("tn").trim().isEmpty() ? values.getAsString("em").trim() : values.getAsString("tn").trim();
	        			}
	        		}
	        	}
    		}
    	}
    	Intent dataIntent = new Intent();
    	dataIntent.putExtra("iss", selection);
    	if (sendViaId != -1){
    		dataIntent.putExtra("svi", sendViaId);
    	}
    	// "ct" is echoed unless it is -1. When the caller sends no "ct", onCreate sets it to 0 and
    	// 0 is sent back.
    	if (contactType != -1){
    		dataIntent.putExtra("ct", contactType);
    	}
    	setResult(Activity.RESULT_OK, dataIntent);
        
        finish();
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		ThemeHelper.applyUiTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.act_phone_contacts);

		if (getIntent()!=null){
			// Missing extras give contactType 0, meaning all contacts, and sendViaId -1.
			contactType = getIntent().getIntExtra("ct", 0);
			sendViaId = getIntent().getIntExtra("svi", -1);
		}
		dbHelper = new PeerDbHelper(getApplicationContext());

		((TextView)findViewById(R.id.fm_path)).setText(activity.getString(R.string.text_cp2phone_contacts));
		// Hides the add button. Any failure, such as the view being absent, is ignored.
		try{
			findViewById(R.id.add_btn).setVisibility(View.GONE);
		}catch(Exception e){}

		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithSelection();
			}
		});
		    	
		// The answer arrives in onRequestPermissionsResult with request code 1.
		PermissionHelper.requestPermissions(this, 1, false);

    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dbHelper != null) {
			dbHelper.close();
		}
		findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);

	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// When access is granted, the contacts are loaded again after 400 ms with the new
		// permission; "ct", "svi" and the caller stay as they were.
		if (PermissionHelper.onPermissionResult(this, handler, requestCode, permissions, grantResults) == PackageManager.PERMISSION_GRANTED){
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					loadContacts();
				}
			}, 400);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Rebuilds the list, so boxes checked before the activity stopped are cleared on return.
		loadContacts();
	}


	/**
	 * onPreExecute shows the spinner and doInBackground fills contactRows. onPostExecute then runs
	 * on the UI thread, rebuilds the rows and hides the spinner.
	 */
	private class LoadContactsTask extends AsyncTask<Void,Integer,Void>{

		@Override
		protected void onPreExecute(){
        	findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
		}
		

	    /**
	     * wait() needs this task's monitor, hence the synchronized block. Five waits of 150 ms
	     * delay the listing by about 750 ms. Any exception is printed and leaves contactRows as it
	     * was.
	     */
	    protected Void doInBackground(Void... params) {
	    	try{
	    		synchronized(this){
	    			for (int i = 0; i <=4; i++){
		    			wait(150);
	    			}
					// Only the contact read happens off the UI thread; all work on views stays in
					// onPostExecute.
					contactRows = ContactHelper.listContacts(activity, dbHelper);
	    		}
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	        return null;
	    }

	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	    }

	    @Override
	    protected void onPostExecute(final Void unused) {
			int checkboxDrawable = ThemeHelper.getThemeResourceId(activity, R.attr.cb_custom);
			int textColor = ThemeHelper.getThemeColor(activity, R.attr.textWhiteColor);

        	LinearLayout dataFormRows = ((LinearLayout)findViewById(R.id.data_rows));
        	// Cleared before the null check, so a failed read leaves an empty list with no
        	// select-all row.
        	dataFormRows.removeAllViews();

            // Rows, boxes and labels all get the same fixed edit_text_height so they line up.
            LayoutParams rowParams = new LayoutParams(LayoutParams.WRAP_CONTENT,  getResources().getDimensionPixelSize(R.dimen.edit_text_height));
            rowParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);
            rowParams.gravity = Gravity.CENTER_VERTICAL;
        	
            LayoutParams cbParams = new LayoutParams(LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.edit_text_height));
            cbParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);
            cbParams.gravity = Gravity.CENTER_VERTICAL;
        	
            LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT,  getResources().getDimensionPixelSize(R.dimen.edit_text_height));
            labelParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);
            labelParams.gravity = Gravity.CENTER_VERTICAL;
            
		    if (contactRows == null){
	        	findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
		    	return;
		    }

	        // Added before the contacts so it heads the list.
	        addSelectAllRow(cbParams);

		    for (int i = 0; i < contactRows.length; i++){
		    	// The marker must come after at least one character, so an entry that starts with
		    	// "cxn:" or lacks it is skipped. For "Ann Lee cxn:42" the id is 42 and the name is
		    	// "Ann Lee". The text after the marker must be a whole number for parseInt.
		    	if (contactRows[i].indexOf("cxn:")>0){
		    		int contactId = Integer.parseInt(contactRows[i].substring(contactRows[i].indexOf("cxn:")+4, contactRows[i].length()));
		    		String name = contactRows[i].substring(0, contactRows[i].indexOf("cxn:")).trim();
	    			ContentValues values = ContactHelper.getContactValues(activity, contactId);
	    			// With type 1, contacts without a number are left out; with type 2, contacts
	    			// without an e-mail are left out. Any other type lists every contact. The "tn"
	    			// and "em" values are trimmed, so they must be present.
	    			if (contactType ==1 && values.getAsString("tn").trim().isEmpty()){
			    		//skip
	    			}else if (contactType == 2 && values.getAsString("em").trim().isEmpty()){//skip
	    			}else {
	    				LinearLayout row1 = new LinearLayout(activity);
	    				row1.setOrientation(LinearLayout.HORIZONTAL);
	    				row1.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),0,0,0);

				        ContactCheckBox cb = new ContactCheckBox(getApplicationContext(), contactId);
				        cb.setPadding(0, 0 ,0, 0);
				        cb.setButtonDrawable(checkboxDrawable);
				        row1.addView(cb, cbParams);
				        
				        TextView tv = new TextView(getApplicationContext());
				        // Uses the index into contactRows, so skipped contacts leave gaps in the
				        // numbering.
				        tv.setContentDescription("cn_"+i);
				        tv.setText(name);
				        ThemeHelper.applyTextAppearance(activity, tv, R.style.dataForm_labelStyle);
				        tv.setTextColor(textColor);
				        tv.setBackgroundColor(0xcccccc);
				        // Doubled padding sets the name farther from its checkbox than the row's
				        // own left padding.
				        tv.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)*2,0,0,0);
				        tv.setGravity(Gravity.CENTER_VERTICAL);
				        row1.addView(tv, labelParams);
					    
				        dataFormRows.addView(row1, rowParams);
	    			}
		    	}
		    }

	    	dataFormRows.invalidate();

        	findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);

	    }
	
	}
}
