/*
 * Pairs a peer row id with its column values; the constructor stores the ContentValues reference
 * it is given, so later changes by the caller show through getValues.
 */
package app.db;

import android.content.ContentValues;

public class PeerRecord
{
    private long peerId;
    private ContentValues values;

    public PeerRecord(long peerId, ContentValues values)
    {
        this.peerId = peerId;
        this.values = values;
    }

    public long getPeerId()
    {
        return peerId;
    }

    public ContentValues getValues()
    {
        return values;
    }

}
