/*
 * Dialog-styled screen for choosing two notification sounds, heartbeat and alert, and a volume for
 * each, stored in the config table. onCreate loads the saved values through
 * ConfigDatabase.readConfig and wires the listeners. The name buttons open the system ringtone
 * picker with request codes 121 and 122, and onActivityResult turns the result into a URI string
 * and a title. Moving a volume bar previews the chosen sound on the music stream through one
 * shared MediaPlayer, and the music volume captured at open is restored after playback and in
 * onDestroy. The OK button writes six rows and finishes with RESULT_OK.
 */
package gmin.app.personalradar.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;

import app.db.ConfigDatabase;
import app.db.PeerDbHelper;
import app.db.ThemeHelper;

public class ConfigAct extends Activity {

    ConfigDatabase configStore;
    /**
     * Opened in onCreate, used by saveConfig for the writable database, and closed in onDestroy.
     */
    PeerDbHelper dbHelper;
    private Activity activity = this;

    /**
     * Current selections held in memory until saveConfig writes them; a URI string becomes null
     * when the picker returns no URI. The volume fields only hold the loaded values, because
     * saveConfig reads the seek bars directly.
     */
    String heartAudioUri = "";
    String heartAudioName = "";
    int heartVolume = 8;
    String alertAudioUri = "";
    String alertAudioName = "";
    int alertVolume = 8;


    /**
     * Music stream volume from before any preview, captured once in onCreate; -1 means not
     * captured, and every restore step checks for it.
     */
    private int savedMusicVolume = -1;

    /**
     * One player shared by both seek bars, so a new preview from either bar stops the one playing;
     * it is released in onDestroy.
     */
    MediaPlayer player;


    public ConfigAct() {
    }


    /**
     * Each block is an UPDATE on the config table, matching the row whose name column equals a
     * resource-defined key and setting its value column. update only changes existing rows, so a
     * key with no row is not added. The volumes come from the seek bars' current progress, so a
     * moved bar is saved even though the volume fields are never updated.
     */
    private void saveConfig() {
        ContentValues cv = new ContentValues();

        cv.clear();
        cv.put(getResources().getString(R.string.tc_cfg_param_value), this.heartAudioName);
        String where = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
        String[] args = new String[1];
        args[0] = getResources().getString(R.string.appCfg_heartAudioName);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update(activity.getString(R.string.db_tbl_config), cv, where, args);

        cv.clear();
        cv.put(getResources().getString(R.string.tc_cfg_param_value), this.heartAudioUri);
        where = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
        args = new String[1];
        args[0] = getResources().getString(R.string.appCfg_heartAudioUriStr);
        db = dbHelper.getWritableDatabase();
        db.update(activity.getString(R.string.db_tbl_config), cv, where, args);

        cv.clear();
        cv.put(getResources().getString(R.string.tc_cfg_param_value), ((SeekBar) findViewById(R.id.heart_vol_sb)).getProgress());
        where = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
        args = new String[1];
        args[0] = getResources().getString(R.string.appCfg_heartAudioVolume);
        db = dbHelper.getWritableDatabase();
        db.update(activity.getString(R.string.db_tbl_config), cv, where, args);

        cv.clear();
        cv.put(getResources().getString(R.string.tc_cfg_param_value), this.alertAudioName);
        where = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
        args = new String[1];
        args[0] = getResources().getString(R.string.appCfg_alertAudioName);
        db = dbHelper.getWritableDatabase();
        db.update(activity.getString(R.string.db_tbl_config), cv, where, args);

        cv.clear();
        cv.put(getResources().getString(R.string.tc_cfg_param_value), this.alertAudioUri);
        where = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
        args = new String[1];
        args[0] = getResources().getString(R.string.appCfg_alertAudioUriStr);
        db = dbHelper.getWritableDatabase();
        db.update(activity.getString(R.string.db_tbl_config), cv, where, args);

        cv.clear();
        cv.put(getResources().getString(R.string.tc_cfg_param_value), ((SeekBar) findViewById(R.id.alert_vol_sb)).getProgress());
        where = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
        args = new String[1];
        args[0] = getResources().getString(R.string.appCfg_alertAudioVolume);
        db = dbHelper.getWritableDatabase();
        db.update(activity.getString(R.string.db_tbl_config), cv, where, args);

        // An empty intent with RESULT_OK tells the caller the settings were stored, and finish
        // closes the dialog.
        setResult(RESULT_OK, new Intent());
        finish();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker leaves the current selection and button text unchanged.
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {

            // Alert picker result. The title comes from the Ringtone resolved for the picked URI;
            // when none resolves, the name is null and the button shows "-". A null picked URI
            // also stores a null URI string, which saveConfig writes as it is.
            case 122: {     // alert sound
                Uri uri = data.getParcelableExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), uri);
                alertAudioName = (r != null) ? r.getTitle(getApplicationContext()) : null;
                if (uri != null) {
                    alertAudioUri = uri.toString();
                } else {
                    alertAudioUri = null;
                }
                if (alertAudioName != null) {
                    Button btnFileName = findViewById(R.id.alert_name_btn);
                    btnFileName.setText(alertAudioName);

                } else {
                    Button btnFileName = findViewById(R.id.alert_name_btn);
                    btnFileName.setText("-");
                }

                break;

            }


            // Heartbeat picker result, handled the same way as the alert case but filling
            // heartAudioName, heartAudioUri and the heartbeat button.
            case 121: {     // heart beat sound
                Uri uri = data.getParcelableExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), uri);
                heartAudioName = (r != null) ? r.getTitle(getApplicationContext()) : null;
                if (uri != null) {
                    heartAudioUri = uri.toString();
                } else {
                    heartAudioUri = null;
                }
                if (heartAudioName != null) {
                    Button btnFileName = findViewById(R.id.heartbit_name_btn);
                    btnFileName.setText(heartAudioName);

                } else {
                    Button btnFileName = findViewById(R.id.heartbit_name_btn);
                    btnFileName.setText("-");
                }

                break;

            }




        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before the content view is set, so the layout inflates with the
        // dialog style.
        ThemeHelper.applyDialogTheme(activity);


        // Window features must be requested before setContentView, which would otherwise throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.config_act);

        configStore = new ConfigDatabase(getApplicationContext());
        dbHelper = new PeerDbHelper(getApplicationContext());


        // heartbeat test player
        player = new MediaPlayer();
        AudioManager audioManager2 = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Always true on a new instance, so the music volume at the moment the screen opens
        // becomes the value that previews restore.
        if (savedMusicVolume == -1) {
            final int streamNr = AudioManager.STREAM_MUSIC;
            savedMusicVolume = audioManager2.getStreamVolume(streamNr);
        }




        // OK is the only path that stores the selections; leaving the screen any other way
        // discards them.
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveConfig();
            }
        });




        Button fileBtn = findViewById(R.id.heartbit_name_btn);
        fileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The system picker is limited to notification sounds with nothing preselected;
                // request code 121 routes its result to the heartbeat branch of onActivityResult.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "ALARM SOUND");
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
                startActivityForResult(intent, 121);

            }
        });



        fileBtn = findViewById(R.id.alert_name_btn);
        fileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "ALARM SOUND");
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
                // Request code 122 routes this picker's result to the alert branch.
                startActivityForResult(intent, 122);

            }
        });




        // Both bars range from 0 to the music stream maximum, so a progress value can be used
        // directly as a stream volume index.
        AudioManager amanager = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        ((SeekBar) findViewById(R.id.heart_vol_sb)).setMax(amanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        ((SeekBar) findViewById(R.id.heart_vol_sb)).setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Also runs when setProgress in onCreate changes the value, so opening the
                        // screen can start a preview of the loaded sound.
                        try {
                            if (player.isPlaying()) {
                                player.stop();
                            }
                            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            int ringermode = audioManager.getRingerMode();
                                // Silent mode plays nothing. Vibrate mode gives a 350 ms vibration
                                // instead of sound and returns early if there is no vibrator. Any
                                // other mode plays the sound.
                                switch (ringermode) {
                                    case AudioManager.RINGER_MODE_SILENT:
                                        break;
                                    case AudioManager.RINGER_MODE_VIBRATE:
                                        Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                        if (vibe == null) return;
                                        if (!vibe.hasVibrator()) return;
                                        try {
                                            vibe.vibrate(350);
                                        } catch (Exception e) {}
                                        break;
                                    default:
                                        // reset puts the player back to idle so setDataSource can
                                        // be called again after an earlier preview.
                                        player.reset();
                                        // When playback ends, the music volume goes back to the
                                        // saved value and the player is reset for the next
                                        // preview.
                                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                            @Override
                                            public void onCompletion(MediaPlayer player) {
                                                // restore original volume automatically
                                                if (savedMusicVolume != -1) {
                                                    AudioManager audioManager2 = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                                    final int streamNr = AudioManager.STREAM_MUSIC;
                                                    audioManager2.setStreamVolume(streamNr, savedMusicVolume,
                                                            AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                                                }
                                                player.reset();
                                            }
                                        });
                                        player.setDataSource(getApplicationContext(), Uri.parse(heartAudioUri));

                                        final int streamNr = AudioManager.STREAM_MUSIC;
                                        // The music stream is set to the bar's value; for example,
                                        // progress 5 plays the preview at music volume 5. The flag
                                        // drops the sound or vibration that comes with a volume
                                        // change.
                                        audioManager.setStreamVolume(streamNr, progress,
                                                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

                                        // prepare is synchronous. If it fails, for example because
                                        // the URI cannot be opened, the catch below logs the error
                                        // and nothing plays, though the stream volume has already
                                        // been changed.
                                        player.prepare();
                                        player.start();
                                        break;
                                }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                }
        );


        ((SeekBar) findViewById(R.id.alert_vol_sb)).setMax(amanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        ((SeekBar) findViewById(R.id.alert_vol_sb)).setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Same preview logic as the heartbeat bar, but it plays alertAudioUri.
                        try {
                            if (player.isPlaying()) {
                                player.stop();
                            }
                            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            int ringermode = audioManager.getRingerMode();
                                switch (ringermode) {
                                    case AudioManager.RINGER_MODE_SILENT:
                                        break;
                                    case AudioManager.RINGER_MODE_VIBRATE:
                                        Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                        if (vibe == null) return;
                                        if (!vibe.hasVibrator()) return;
                                        try {
                                            vibe.vibrate(350);
                                        } catch (Exception e) {}
                                        break;
                                    default:

                                        // The player is shared, so it is reset here whether or not
                                        // the heartbeat preview used it last.
                                        player.reset();
                                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                            @Override
                                            public void onCompletion(MediaPlayer player) {
                                                // restore original volume automatically
                                                if (savedMusicVolume != -1) {
                                                    AudioManager audioManager2 = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                                    final int streamNr = AudioManager.STREAM_MUSIC;
                                                    audioManager2.setStreamVolume(streamNr, savedMusicVolume,
                                                            AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                                                }
                                                player.reset();

                                            }
                                        });
                                        player.setDataSource(getApplicationContext(), Uri.parse(alertAudioUri));

                                        final int streamNr = AudioManager.STREAM_MUSIC;
                                        audioManager.setStreamVolume(streamNr, progress,
                                                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

                                        player.prepare();
                                        player.start();
                                        break;

                                }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                }
        );


        // Loads the config as a key-to-value map. The two volume keys must be present, because
        // getAsInteger returns an Integer that is unboxed into an int.
        ContentValues cv = ConfigDatabase.readConfig(activity);

        heartVolume = cv.getAsInteger(activity.getString(R.string.appCfg_heartAudioVolume));
        // Set before the bar's setProgress so a preview started by that call uses the loaded URI
        // instead of the empty default.
        heartAudioUri = cv.getAsString(activity.getString(R.string.appCfg_heartAudioUriStr));
        ((SeekBar) findViewById(R.id.heart_vol_sb)).setProgress(heartVolume);

        heartAudioName = cv.getAsString(activity.getString(R.string.appCfg_heartAudioName));
        String s1 = cv.getAsString(activity.getString(R.string.appCfg_heartAudioName));
        // A missing or blank stored name shows "-" on the button.
        if (s1 != null && s1.trim().length() > 0) {
            ((Button) findViewById(R.id.heartbit_name_btn)).setText(s1);
        } else {
            ((Button) findViewById(R.id.heartbit_name_btn)).setText("-");
        }

        alertVolume = cv.getAsInteger(activity.getString(R.string.appCfg_alertAudioVolume));
        // Set before setProgress for the same reason as the heartbeat URI, since the alert
        // listener plays alertAudioUri.
        alertAudioUri = cv.getAsString(activity.getString(R.string.appCfg_alertAudioUriStr));
        ((SeekBar) findViewById(R.id.alert_vol_sb)).setProgress(alertVolume);

        alertAudioName = cv.getAsString(activity.getString(R.string.appCfg_alertAudioName));
        String s = cv.getAsString(activity.getString(R.string.appCfg_alertAudioName));
        // A missing or blank stored alert name shows "-".
        if (s != null && s.trim().length() > 0) {
            ((Button) findViewById(R.id.alert_name_btn)).setText(s);
        } else {
            ((Button) findViewById(R.id.alert_name_btn)).setText("-");
        }

    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database helper opened in onCreate.
        if (dbHelper != null) dbHelper.close();

        // Stopping, resetting and releasing the player frees its native resources; it must not be
        // used after this.
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.reset();
            player.release();
        }


        // restore original volume automatically
        if (savedMusicVolume != -1) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int ringermode = audioManager.getRingerMode();
            // The saved music volume is restored only in normal ringer mode, the one mode in which
            // a preview changes it.
            switch (ringermode) {
                case AudioManager.RINGER_MODE_SILENT:
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    break;
                default:
                    final int streamNr = AudioManager.STREAM_MUSIC;
                    audioManager.setStreamVolume(streamNr, savedMusicVolume,
                            AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    break;

            }

        }

    }

    @Override
    protected void onStart() {
        super.onStart();

    }





}
