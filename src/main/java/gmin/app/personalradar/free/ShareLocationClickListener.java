/*
 * Click handler for a POI row's share button. It opens the email/SMS choice dialog anchored to the
 * clicked view and passes the choice to a ShareMessageHandler, which reads this listener's POI
 * record.
 */
package gmin.app.personalradar.free;

import android.view.View;

import app.db.PeerRecord;
import app.db.ThemeHelper;

class ShareLocationClickListener implements View.OnClickListener
{
	PeerRecord poiRecord;
	ScanListAct scanListAct;
		
	ShareLocationClickListener(ScanListAct scanListAct, PeerRecord poiRecord)
	{
		this.scanListAct = scanListAct;
		this.poiRecord = poiRecord;

	}
		
	@Override
	public void onClick(View v)
    {
      ThemeHelper.showEmailSmsDialog(scanListAct.activity, v, scanListAct.getString(R.string.text_SendLocationC), new ShareMessageHandler(this));
    }
}
