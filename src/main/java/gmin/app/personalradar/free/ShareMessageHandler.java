/*
 * Turns the email or SMS choice for one POI into the text to send, then opens the contact picker.
 * It reads the coordinates, name and description from the record held by its
 * ShareLocationClickListener. It writes poiName, poiDesc and shareText onto ScanListAct, and
 * ScanListAct.onActivityResult later reads them when the picker returns.
 */
package gmin.app.personalradar.free;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

/**
 * Handles the email/SMS choice for one POI. It builds shareText on ScanListAct and opens the
 * contact picker with ScanListAct.shareRequestCode.
 */
class ShareMessageHandler implements Handler.Callback
{    	
	final ShareLocationClickListener scl;
	
	ShareMessageHandler(ShareLocationClickListener clickListener)
	{
	   scl = clickListener;
	}
	
	@Override
	public boolean handleMessage(Message msg) 
	{
		// msg.arg1 is ViewID. It shows from which button was called: email or sms
		if (msg==null) return false;
		
		Double lat = scl.poiRecord.getValues().getAsDouble(scl.scanListAct.getString(R.string.tc_poi_gpsLat));
		Double lon = scl.poiRecord.getValues().getAsDouble(scl.scanListAct.getString(R.string.tc_poi_gpsLon));
		// Coordinates of -1 for both latitude and longitude mean no position, so nothing is built
		// or sent.
		if (lat==-1 && lon == -1)return false;
		
		// convert lat lon to string and replace , for .
		String latS	= String.format("%.6f", lat).replace(",", ".");
		String lonS = String.format("%.6f", lon).replace(",", ".");
		
		// Both links point at the same coordinates at zoom level 14.
		String googleUrl = scl.scanListAct.getString(R.string.text_mapUrlPrefix_google)+latS+","+lonS+"/@"+latS+","+lonS+",14z";
		String osmUrl = scl.scanListAct.getString(R.string.text_mapUrlPrefix_osm)+latS+"&mlon="+lonS+"#map=14/"+latS+"/"+lonS;
		
		// A new buffer on each choice, so text from an earlier share never carries over.
		scl.scanListAct.shareText = new StringBuffer();
				
		scl.scanListAct.poiName = scl.poiRecord.getValues().getAsString(scl.scanListAct.getString(R.string.tc_poi_name));
		scl.scanListAct.poiDesc = scl.poiRecord.getValues().getAsString(scl.scanListAct.getString(R.string.tc_poi_desc));
		
		// only for SMS: the location label and name (e-mail puts them in the subject)

		if (msg.arg1 == R.id.sms_btn)
		{
			scl.scanListAct.shareText.append(scl.scanListAct.getString(R.string.text_LocationC));
			if (!scl.scanListAct.poiName.isEmpty())scl.scanListAct.shareText.append("  "+Uri.parse(scl.scanListAct.poiName));
		
			scl.scanListAct.shareText.append("\n");
		}
					 	
		scl.scanListAct.shareText.append("\n"+scl.scanListAct.getString(R.string.text_OnGoogle_mapC)+"  ");
		scl.scanListAct.shareText.append(Uri.parse(googleUrl));
		
		scl.scanListAct.shareText.append("\n\n"+scl.scanListAct.getString(R.string.text_OnOSM_mapC)+"  ");
		scl.scanListAct.shareText.append(Uri.parse(osmUrl));

		// An empty description adds nothing. The app name always closes the text.
		if (!scl.scanListAct.poiDesc.isEmpty()) scl.scanListAct.shareText.append("\n\n"+Uri.parse(scl.scanListAct.poiDesc));
		scl.scanListAct.shareText.append("\n\n"+scl.scanListAct.getString(R.string.app_name));
		
		Intent intent; 
		// The "ct" extra selects the contact type and "svi" carries the button id back, so
		// onActivityResult knows which way to send.
		if (msg.arg1 == R.id.email_btn)
		{
			intent = new Intent(scl.scanListAct.activity, PhoneContactsListAct_v2.class);
			intent.putExtra("ct", 2); // 2 = email
			intent.putExtra("svi", R.id.email_btn);
			scl.scanListAct.startActivityForResult(intent, scl.scanListAct.shareRequestCode);
		}
		else if (msg.arg1 == R.id.sms_btn)
		{
			intent = new Intent(scl.scanListAct.activity, PhoneContactsListAct_v2.class);
			intent.putExtra("ct", 1); // 1 = phone
			intent.putExtra("svi", R.id.sms_btn);
			scl.scanListAct.startActivityForResult(intent, scl.scanListAct.shareRequestCode);
		}
				
		// Returns false on every path.
		return false;
	}
}
