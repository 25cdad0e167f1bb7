/*
 * Lets the user set this device's name and password, or just view them, in a dialog-styled screen,
 * and can send both by SMS or e-mail. The mode comes from the "md" intent extra. onCreate wires
 * the buttons and text watchers for that mode. onStart then fills the fields from the config store
 * each time the screen becomes visible. In setup mode, OK writes the values into the config table,
 * resets a stored scan state and sends a STOP action to the scan service. The send path builds a
 * message, opens a contact picker, and finishes in onActivityResult with the recipients it
 * returns.
 */
package gmin.app.personalradar.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.db.ConfigDatabase;
import app.db.PeerDbHelper;
import app.db.ScanService;
import app.db.SmsHelper;
import app.db.ThemeHelper;

import p2p.CipherUtil;

public class DevIDdlgAct  extends Activity
    {
    /**
     * Compared against the "md" extra; a missing extra reads as -1, which matches neither mode, so
     * no button gets a listener.
     */
    public static int MODE_SETUP  = 1;
    public static int MODE_VIEW   = 2;
    /**
     * Request code for the contact picker.
     */
    private final  int   contactPickRequestCode = 9032;
    /**
     * Alias of this, used inside the anonymous listeners, where this would mean the listener
     * itself.
     */
    Activity    activity = this;
    /**
     * Set in onCreate, which always runs before onStart shows it after the device name in msg_tv.
     */
    private String deviceId;
    /**
     * Built by the send dialog's callback and read in onActivityResult once the contact picker
     * returns; saved under "mb" so it survives re-creation.
     */
    StringBuffer messageBody;

    @Override protected void onDestroy() { super.onDestroy(); }
    /**
     * Runs on every return to the foreground, so any text typed but not yet saved is replaced with
     * the stored values.
     */
    @Override protected void onStart()   
      { 
      super.onStart();
      
      if ( getIntent().getIntExtra( "md", -1 ) == MODE_SETUP )
         {
         // A ConfigDatabase is constructed on this activity before readConfig loads values; the
         // instance itself is not kept.
         new ConfigDatabase( activity );
         ConfigDatabase.readConfig( activity );

         String devName = ConfigDatabase.getConfigValue( getApplicationContext(), activity.getString( R.string.appCfg_thisDevName ).trim() );
         String devPass = ConfigDatabase.getConfigValue( getApplicationContext(), activity.getString( R.string.appCfg_thisDevPass ).trim() );
         
         // Names of four characters or fewer are shown as empty, in line with the five-character
         // minimum that OK enforces before saving.
         if ( devName.length() > 4 )
                                           ((EditText)findViewById( R.id.name_et ) ).setText( devName );
         else                              ((EditText)findViewById( R.id.name_et ) ).setText( "" );

         // A null or empty stored password leaves the field blank.
         if ( ( devPass != null ) && ( !devPass.isEmpty() ) ) ( (EditText)findViewById( R.id.password_et ) ).setText( devPass );
         else                              ( (EditText)findViewById( R.id.password_et ) ).setText( "" );
         
         ((TextView)findViewById( R.id.msg_tv)).setText(   devName  
                                                          +"/"
                                                          + deviceId
                                                         );     
         // The setText calls above already fired the text watchers added in onCreate; this block
         // runs last, so it sets the final button state, and here from the name's length alone.
         if ( ((EditText)findViewById( R.id.name_et )).getText().toString().trim().length() > 4 )
            {
            findViewById( R.id.sms_btn ).setEnabled( true ); 
            findViewById( R.id.ok_btn  ).setEnabled( true ); 
            ((ImageButton)findViewById( R.id.ok_btn )).setImageResource( ThemeHelper.getThemeResourceId( activity, R.attr.formLabelOkIco) );
            }
         else
            {
            findViewById( R.id.sms_btn ).setEnabled( false );
            findViewById( R.id.ok_btn  ).setEnabled( false );
            ((ImageButton)findViewById( R.id.ok_btn )).setImageResource( R.drawable.ic_ok_off );
            }
         }
      else
      if ( getIntent().getIntExtra( "md", -1 ) == MODE_VIEW )
         {
         }
      }
    @Override protected void onResume()  { super.onResume();  }
    @Override protected void onPause()   { super.onPause();   }
    // The message kept for the contact picker's answer outlives a re-creation of this screen.
    @Override protected void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); if ( messageBody != null ) outState.putString( "mb", messageBody.toString() ); }
    
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) { return super.onKeyDown(keyCode, event); }

    @Override protected void onCreate(Bundle savedInstanceState)
       {
       super.onCreate(savedInstanceState);
       if ( savedInstanceState != null && savedInstanceState.getString( "mb" ) != null ) messageBody = new StringBuffer( savedInstanceState.getString( "mb" ) );
       ThemeHelper.applyDialogTheme(activity);
       
       // Android requires window features to be requested before setContentView installs the
       // layout.
       requestWindowFeature(Window.FEATURE_NO_TITLE);
       setContentView( R.layout.dev_id_dlg_act);

       deviceId = CipherUtil.getDeviceAddress(activity);

       if( getIntent().getIntExtra( "md", -1 ) == MODE_SETUP )
          {
          findViewById( R.id.ok_btn ).setOnClickListener( new View.OnClickListener()
             {
             @Override public void onClick(View v)
                {
                // Each click opens a new helper and closes it on every path, including both early
                // returns.
                PeerDbHelper dbHelper   = new PeerDbHelper(activity);
                String       table_name = getResources().getString( R.string.db_tbl_config );
                String       dev_name = ((EditText)findViewById( R.id.name_et )).getText().toString().replace( "/","" ).trim();
                // Slashes are stripped before the length test, so "ab/cd" becomes "abcd", which is
                // length 4, and nothing is saved.
                if ( dev_name.length() < 5 ) { dbHelper.close(); return;}
                
                ContentValues cv = new ContentValues();
                cv.clear();
                cv.put( activity.getString( R.string.tc_cfg_param_name  ), activity.getString( R.string.appCfg_thisDevName ) );
                cv.put( activity.getString( R.string.tc_cfg_param_value ), dev_name );
                // This is an update, not an insert: only an existing row whose parameter name
                // matches is changed, and if no such row exists nothing is written.
                dbHelper.getWritableDatabase().update( table_name, cv, activity.getString( R.string.tc_cfg_param_name  )+" = ?", new String[]{activity.getString( R.string.appCfg_thisDevName )} );
                
                String dev_pass = ((EditText)findViewById( R.id.password_et )).getText().toString().trim();
                // The name is already stored at this point, so a short password keeps the new
                // name, leaves the password unchanged and keeps the dialog open.
                if ( dev_pass.length() < 5 ) { dbHelper.close(); return;}
                
                cv.clear();
                cv.put( activity.getString( R.string.tc_cfg_param_name  ), activity.getString( R.string.appCfg_thisDevPass ) );
                cv.put( activity.getString( R.string.tc_cfg_param_value ), dev_pass );
                dbHelper.getWritableDatabase().update( table_name, cv, activity.getString( R.string.tc_cfg_param_name  )+" = ?", new String[]{activity.getString( R.string.appCfg_thisDevPass )} );
                
                dbHelper.close();
                
                // reset the stored scan state and stop the scan service
                SharedPreferences sp = getSharedPreferences("japf", Context.MODE_PRIVATE);
                SharedPreferences.Editor spe = sp.edit();
                spe.putInt(  "scs", 0 );
                // commit writes synchronously, so "scs" is 0 before the service receives the STOP
                // action.
                spe.commit();
                Intent intent = new Intent(activity, ScanService.class );
                intent.setAction( "STOP" );
                // The STOP request is delivered through startForegroundService with the action on
                // the intent.
                ContextCompat.startForegroundService( activity, intent);
                Intent returnIntent = new Intent();
                setResult( Activity.RESULT_OK, returnIntent );
                finish();
                }
             } );
          // When SMS is unsupported the button is disabled and gets no click listener.
          if ( !SmsHelper.isSmsSupported( activity ) ) findViewById( R.id.sms_btn ).setEnabled( false );
          else
             {
             findViewById( R.id.sms_btn ).setOnClickListener( new View.OnClickListener()
                {
                @Override public void onClick(View v)
                   {
                   // The dialog calls back with msg.arg1 holding the id of the chosen button, or
                   // with a null message.
                   ThemeHelper.showEmailSmsDialog( activity, v, getString( R.string.text_Send ), new Handler.Callback()
                                                 {
                                                 @Override
                                                 public boolean handleMessage(Message msg)
                                                    {
                                                    String DevName = null;
                                                    String DevPass = null;
                                                    if ( msg != null )
                                                      {
                                                      DevName = (((EditText)findViewById( R.id.name_et )).getText().toString());
                                                      DevPass = (((EditText)findViewById( R.id.password_et )).getText().toString());
                                                      }

                                                    // The raw name is checked here, before slashes are
                                                    // removed; a null message, a name under five
                                                    // characters or an empty password closes the whole
                                                    // screen rather than just the dialog.
                                                    if ( msg == null ||
                                                            DevName == null || DevName.length() < 5 ||
                                                            DevPass == null || DevPass.isEmpty()
                                                    ) { finish(); return false; }
                                                    DevName = DevName.replace( "/", "" ).trim();
                                                    DevPass = DevPass.trim();
                                                    messageBody = new StringBuffer();
                                                    // The text holds the device-id label, the name, the
                                                    // password label, the password and the app name,
                                                    // each on its own line.
                                                    messageBody.append( Uri.parse( getString( R.string.text_DeviceId ) +":  "+DevName+"\n" +getString( R.string.text_PasswordC )+"  "+DevPass+"\n\n"+activity.getString( R.string.app_name ) ) );

                                                    Intent intent;
                                                    // For e-mail the picker gets "ct" 2, and for SMS
                                                    // "ct" 1. "svi" carries the button id so
                                                    // onActivityResult can tell which channel to use.
                                                    if( msg.arg1 == R.id.email_btn )
                                                      {
                                                      intent = new Intent( activity, PhoneContactsListAct_v2.class );
                                                      intent.putExtra( "ct" , 2 );
                                                      intent.putExtra( "svi", R.id.email_btn );
                                                      startActivityForResult( intent, contactPickRequestCode );
                                                      return false;
                                                      }
                                                    if( msg.arg1 == R.id.sms_btn )
                                                      {
                                                      intent = new Intent( activity, PhoneContactsListAct_v2.class );
                                                      intent.putExtra( "ct" , 1 );
                                                      intent.putExtra( "svi", R.id.sms_btn );
                                                      startActivityForResult( intent, contactPickRequestCode );
                                                      return false;
                                                      }

                                                    // Any other button id in arg1 leaves the screen open
                                                    // and does nothing.
                                                    return false;
                                                    }
                                                 });
                   
                   
                   }
                } );
             }

          }
       else
       if ( getIntent().getIntExtra( "md", -1 ) == MODE_VIEW )
          {
          // In view mode OK only closes the screen, without saving.
          findViewById( R.id.ok_btn ).setOnClickListener( new View.OnClickListener()
             {
             @Override public void onClick(View v)
                {
                finish();
                }
             } );
          }
       ((EditText)findViewById( R.id.name_et    )).addTextChangedListener( new TextWatcher()
                 {
                 // Enabling needs more than four characters in both fields. The name is counted
                 // with slashes removed and trimmed, so "a/b/c/d" counts as 4 and disables both
                 // buttons. The password is counted untrimmed here.
                 @Override public void afterTextChanged(Editable s)
                    {
                    String DevPass = ((EditText)findViewById( R.id.password_et )).getText().toString();
                    if ( DevPass == null ) DevPass = "";

                    // This rule also enables the SMS button on devices where it was disabled for
                    // lacking SMS support.
                    if ( s.toString().replace( "/","" ).trim().length() > 4 && DevPass.length() > 4 )
                       {
                       findViewById( R.id.sms_btn ).setEnabled( true );
                       findViewById( R.id.ok_btn  ).setEnabled( true );
                       ((ImageButton)findViewById( R.id.ok_btn )).setImageResource( ThemeHelper.getThemeResourceId( activity, R.attr.formLabelOkIco) );
                       }
                    else
                       {
                       findViewById( R.id.sms_btn ).setEnabled( false );
                       findViewById( R.id.ok_btn  ).setEnabled( false );
                       ((ImageButton)findViewById( R.id.ok_btn )).setImageResource( R.drawable.ic_ok_off );
                       }
                    }
                 @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                 @Override public void onTextChanged(    CharSequence s, int start, int before,int count) {}
                 });
       ((EditText)findViewById( R.id.password_et  )).addTextChangedListener( new TextWatcher()
                 {
                 @Override public void afterTextChanged(Editable s)
                    {
                    String DevName = ((EditText)findViewById( R.id.name_et        )).getText().toString();
                    if ( DevName == null ) DevName = "";

                    // This is the mirror of the name watcher, but the password is trimmed and the
                    // name is counted raw, with its slashes and spaces included.
                    if ( s.toString().trim().length() > 4 && DevName.length() > 4 )
                       {
                       findViewById( R.id.sms_btn ).setEnabled( true );
                       findViewById( R.id.ok_btn  ).setEnabled( true );
                       ((ImageButton)findViewById( R.id.ok_btn )).setImageResource( ThemeHelper.getThemeResourceId( activity, R.attr.formLabelOkIco) );
                       }
                    else
                       {
                       findViewById( R.id.sms_btn ).setEnabled( false );
                       findViewById( R.id.ok_btn  ).setEnabled( false );
                       ((ImageButton)findViewById( R.id.ok_btn )).setImageResource( R.drawable.ic_ok_off );
                       }
                    }
                 @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                 @Override public void onTextChanged(    CharSequence s, int start, int before,int count) {}
                 });
       }

    /**
     * Handles only the contact picker's answer; any result other than RESULT_OK is ignored.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent)
       {
       super.onActivityResult(requestCode, resultCode, intent);

       if (resultCode != RESULT_OK) return;

       // Acts only when the picker echoed "svi", returned a non-empty "iss" recipient string, and
       // a message body has been built.
       if (   (requestCode == contactPickRequestCode) 

           && (intent != null) && ( intent.hasExtra( "svi" ) ) && (intent.hasExtra( "iss" ) ) 
           && (intent.getStringExtra( "iss")!=null ) && ( ! intent.getStringExtra( "iss").isEmpty() )
           && (messageBody.toString()!=null ) && ( ! messageBody.toString().isEmpty() ) 
          )
         {
         int SendVia = intent.getIntExtra( "svi", -1 );
         String recipients = intent.getStringExtra( "iss");
         if ( SendVia == R.id.sms_btn     ) 
            { 
            // For SMS the recipient string is passed on whole; SmsHelper handles its format.
            SmsHelper.sendSms( activity, recipients, messageBody.toString() ); 
            }
         else
         if ( SendVia == R.id.email_btn   )
            {
            // send e-mail
            Intent emailIntent = new Intent( Intent.ACTION_SEND );
            // For e-mail the recipients are split on commas into the address array, so "a@x,b@y"
            // gives two addresses.
            emailIntent.putExtra( Intent.EXTRA_EMAIL,   recipients.split( "," ));
            emailIntent.putExtra( Intent.EXTRA_SUBJECT, getString( R.string.text_DeviceId )  +" / "+  getString( R.string.app_name ) );
            emailIntent.putExtra( Intent.EXTRA_TEXT,    messageBody.toString() );
            emailIntent.setType( "message/rfc822" );
            // The chooser opens only if some app can handle the intent; otherwise nothing is sent,
            // but the screen still reports OK and finishes below.
            if ( emailIntent.resolveActivity( getPackageManager() ) != null )
            startActivity( Intent.createChooser( emailIntent, getResources().getString(R.string.text_email) ) );
            }
         // Reached after either channel, so the caller sees RESULT_OK even though the name and
         // password were not saved on this path.
         setResult( RESULT_OK );
         finish();
         }
       
       }
    }
