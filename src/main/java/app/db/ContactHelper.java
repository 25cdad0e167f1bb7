/*
 * Reads device contacts through the contacts provider. One method gathers a single contact's name,
 * first phone number, first email and first street into keyed ContentValues. The other lists every
 * contact as a sorted label that ends with " cxn:" and the contact's _ID, which is the same kind
 * of id that getContactValues matches against CONTACT_ID. Each query is opened, read at most once
 * and closed before the next one starts.
 */
package app.db;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * getColumnIndex can return -1, and lint's Range check flags that; the annotation silences it for
 * the whole class, so each read relies on the named column being in the query's projection.
 */
@SuppressLint("Range")
public class ContactHelper {

	/**
	 * Runs four separate queries on the Data table, each filtered by CONTACT_ID and one MIME type,
	 * and keeps only the first row's value. Any kind with no row, or a null cursor, leaves that
	 * field as an empty string. The result keys are fn (first name), nm (remaining names), tn
	 * (phone), em (email) and ad (street).
	 */
	public static ContentValues getContactValues(Activity activity, int contactId){
		ArrayList<String> contactsNameAndPhone = new ArrayList<String>();
        String name = "";
        String phone = "";
        String contactID = ""+contactId;
        ContentValues cvalues = new ContentValues();

        // The contact id is bound through the ? placeholder, while the MIME type constant is
        // concatenated into the selection as a quoted literal.
        Cursor sc = activity.getContentResolver()
                .query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data._ID, ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME },
                        ContactsContract.Data.CONTACT_ID +"=? AND " +
                                ContactsContract.Contacts.Data.MIMETYPE +"='"+
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE+"'",
                        new String[] {String.valueOf(contactId)}, null);
        // Only the first matching row is read; if the contact has several name rows, the
        // provider's default order decides which one is used.
        if (sc != null && sc.moveToNext())
            name = sc.getString(sc.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
        if (sc != null) {
            sc.close();
        }
        Cursor pCur = activity.getContentResolver()
                .query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Phone.NUMBER },
                        ContactsContract.Data.CONTACT_ID +"=? AND " +
                                ContactsContract.Contacts.Data.MIMETYPE +"='"+
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE +"'",
                        new String[] {String.valueOf(contactId)}, null);
        if (pCur != null && pCur.moveToNext())
            phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        if (pCur != null) {
            pCur.close();
        }
        String email = "";
        Cursor emailCur = activity.getContentResolver()
                .query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Email.ADDRESS },
                        ContactsContract.Data.CONTACT_ID +"=? AND " +
                                ContactsContract.Contacts.Data.MIMETYPE +"='"+
                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE +"'",
                        new String[] {String.valueOf(contactId)}, null);
        if (emailCur != null && emailCur.moveToNext())
            email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
        if (emailCur != null) {
            emailCur.close();
        }
        String address = "";
        Cursor adrCur= activity.getContentResolver()
                .query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data._ID, ContactsContract.CommonDataKinds.StructuredPostal.STREET },
                        ContactsContract.Data.CONTACT_ID +"=? AND " +
                                ContactsContract.Contacts.Data.MIMETYPE +"='"+
                                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE +"'",
                        new String[] {String.valueOf(contactId)}, null);
        if (adrCur != null && adrCur.moveToNext())
            address = adrCur.getString(adrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
        if (adrCur != null) {
            adrCur.close();
        }

        String firstName = "";
        String otherNames = "";
        // crude way to set other fields now
        String[] names = name.split("[ \t]");
        // Splits on single spaces or tabs, so "Ann Marie Lee" gives fn "Ann" and nm "Marie Lee".
        // "Ann  Lee" splits into "Ann", "", "Lee", and the length check stops a leading empty
        // token from adding a blank, so nm is "Lee". An empty name yields one empty token, so both
        // fields stay empty.
        for(int nn=0; nn < names.length; nn++) {
            if (nn == 0)
                firstName = names[nn];
            else {
                if (otherNames.length() > 0)
                    otherNames = otherNames + " ";
                otherNames = otherNames + names[nn];
            }
        }
        cvalues.put("fn",firstName);
        cvalues.put("nm",otherNames);
        cvalues.put("tn",phone);
        cvalues.put("em",email);
        cvalues.put("ad",address);
        if(adrCur!=null) adrCur.close();
        return cvalues;
    }

    /**
     * Builds one "display name cxn:id" string per row of the Contacts table and returns them
     * sorted in natural String order, which is case-sensitive. A null display name appears as
     * "null". Any exception ends the scan, and only the entries gathered so far are returned,
     * possibly none.
     */
    public static String[] listContacts(Activity activity, PeerDbHelper _dbHelper){
        String name;
        ArrayList<String> contactEntries = new ArrayList<String>();
        try {
            ContentResolver cr = activity.getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

            // A null cursor counts as zero rows, so nothing is read and an empty array is
            // returned.
            if ((cur != null ? cur.getCount() : 0) > 0) {
                while (cur.moveToNext()) {
                    name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    contactEntries.add(name + " cxn:" + id);
                }
            }
            if (cur != null) {
                cur.close();
            }
        }catch (Exception e){

        }
        String[] res = new String[contactEntries.size()];
        for(int ii=0; ii<contactEntries.size(); ii++)
            res[ii] = contactEntries.get(ii);
        Arrays.sort(res);
        return res;
    }

}
