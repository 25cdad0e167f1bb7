/*
 * Tests PeerTable against the two sample peers that ConfigDatabase.initialize seeds. sampleStore
 * runs before each test to seed them and record their ids, and close frees the helper afterwards.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentValues;

import gmin.app.personalradar.free.R;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import p2p.CipherUtil;

@RunWith(RobolectricTestRunner.class)
public class PeerTableTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private PeerDbHelper db;
	private long han, vader;

	private String s(int id) { return app.getString(id); }

	@Before
	public void sampleStore()
	{
		new ConfigDatabase(app).initialize();
		db = new PeerDbHelper(app);
		// getAllPeers orders by name, so indexes 0 and 1 always point to the same peers.
		ArrayList<PeerRecord> all = PeerTable.getAllPeers(app, db); // by name: Darth Vader, Han Solo
		vader = all.get(0).getPeerId();
		han = all.get(1).getPeerId();
	}

	@After
	public void close() { db.close(); }

	/**
	 * Writes one column of a peer, as a String, through PeerTable.updatePeer.
	 */
	private void set(long id, int column, Object value)
	{
		ContentValues cv = new ContentValues();
		cv.put(s(column), value.toString());
		PeerTable.updatePeer(id, cv, app, db);
	}

	@Test
	public void selectedPeersAreFilteredAndAnEmptyTableGivesNull()
	{
		assertEquals(2, PeerTable.getSelectedPeers(app, db).size());
		set(vader, R.string.tc_peer_selected_flag, 0);
		// Unselecting one peer leaves only the other.
		ArrayList<PeerRecord> sel = PeerTable.getSelectedPeers(app, db);
		assertEquals(1, sel.size());
		assertEquals(han, sel.get(0).getPeerId());
		set(han, R.string.tc_peer_gpsLon, 0);
		// A longitude of 0 also keeps a selected peer out of the list.
		assertEquals(0, PeerTable.getSelectedPeers(app, db).size());

		db.getWritableDatabase().delete(s(R.string.db_tbl_peer), null, null);
		// An empty table gives null from getAllPeers, not an empty list.
		assertNull(PeerTable.getAllPeers(app, db));
	}

	@Test
	public void authenticatePeerTakesOnlyASelectedPeersOwnEncryptedPassword()
	{
		String hanId = s(R.string.test_peer1_mac), hanPass = s(R.string.test_peer1_pass);
		// CipherUtil.encrypt is given the peer's password for both arguments, which is the form
		// authenticatePeer accepts.
		String sent = CipherUtil.encrypt(hanPass, hanPass); // what the peer's radio sends

		ContentValues ok = PeerTable.authenticatePeer(app, hanId, sent);
		// A match returns the peer's row, including its _id and name.
		assertEquals(han, (long) ok.getAsLong("_id"));
		assertEquals(s(R.string.test_peer1_name), ok.getAsString(s(R.string.tc_peer_name)));

		// Each of these must be refused: the raw password, another peer's encrypted password under
		// this id, and an unknown id.
		assertNull(PeerTable.authenticatePeer(app, hanId, hanPass)); // plain text
		String vaderPass = s(R.string.test_peer2_pass);
		assertNull(PeerTable.authenticatePeer(app, hanId, CipherUtil.encrypt(vaderPass, vaderPass))); // another's
		assertNull(PeerTable.authenticatePeer(app, "nobody", sent));

		set(han, R.string.tc_peer_selected_flag, 0);
		// A peer that is not selected is refused even with the right password.
		assertNull(PeerTable.authenticatePeer(app, hanId, sent));
	}
}
