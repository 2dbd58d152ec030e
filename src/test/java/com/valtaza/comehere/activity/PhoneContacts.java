package com.valtaza.comehere.activity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;

/**
 * The phone's address book for a test: the contacts provider's contacts and phone numbers, queried
 * with the selection the app passes.
 */
public class PhoneContacts extends ContentProvider {
	private SQLiteDatabase db;
	/**
	 * Counts queries per URI, so each query gets a 0-based index for matching holds.
	 */
	private final Map<Uri, Integer> readings = new HashMap<Uri, Integer>();
	private final List<Hold> holds = new ArrayList<Hold>();

	/** A reading of the phone book that waits until the test lets it go. */
	public static final class Hold {
		private final Uri table;
		private final int reading;
		private final CountDownLatch held = new CountDownLatch(1);
		private final CountDownLatch released = new CountDownLatch(1);

		private Hold(Uri table, int reading) {
			this.table = table;
			this.reading = reading;
		}

		/** Waits until the reading has begun (the app's task then waits in it). */
		public void awaitHeld() throws InterruptedException {
			// The 20 s limit makes a query that never comes fail the test instead of hanging it.
			if (!held.await(20, TimeUnit.SECONDS)) {
				throw new AssertionError("the held reading of the phone book did not come");
			}
		}

		/** Lets the reading answer. */
		public void release() {
			released.countDown();
		}
	}

	public static PhoneContacts install() {
		// Registered under the contacts authority, so the app's contacts queries land here.
		return Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
	}

	/** A contact and its mobile numbers (none: a contact without a number). */
	public PhoneContacts add(String name, String... mobiles) {
		ContentValues contact = new ContentValues();
		contact.put(Contacts.DISPLAY_NAME, name);
		// HAS_PHONE_NUMBER is 1 only when at least one number is given.
		contact.put(Contacts.HAS_PHONE_NUMBER, mobiles.length > 0 ? 1 : 0);
		// The new row id becomes the CONTACT_ID of its numbers.
		long id = db.insert("contacts", null, contact);
		for (String mobile : mobiles) {
			ContentValues phone = new ContentValues();
			phone.put(Phone.CONTACT_ID, id);
			phone.put(Phone.NUMBER, mobile);
			phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
			db.insert("phones", null, phone);
		}
		return this;
	}

	/** The table's reading after the next n (0: the next one) waits, until released, before it answers. */
	public synchronized Hold holdReading(Uri table, int n) {
		// Example: after 2 readings of a table, n = 1 holds reading index 3, the fourth one.
		Hold hold = new Hold(table, readings(table) + n);
		holds.add(hold);
		return hold;
	}

	private int readings(Uri table) {
		Integer count = readings.get(table);
		return count == null ? 0 : count;
	}

	private void holdIfDue(Uri uri) {
		Hold due = null;
		synchronized (this) {
			// The index is taken and counted under the lock, so concurrent queries never share an
			// index.
			int reading = readings(uri);
			readings.put(uri, reading + 1);
			for (Hold hold : holds) {
				if (hold.table.equals(uri) && hold.reading == reading) {
					due = hold;
				}
			}
		}
		// Waits outside the lock, so other queries and holdReading do not block on a held reading.
		if (due != null) {
			due.held.countDown();
			try {
				// A reading that is never released still answers after 20 s.
				due.released.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and goes on to answer the query.
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public boolean onCreate() {
		// With no path, the database lives only in memory and is gone when closed.
		db = SQLiteDatabase.create(null);
		db.execSQL("create table contacts (" + Contacts._ID + " integer primary key, "
				+ Contacts.DISPLAY_NAME + " text, " + Contacts.HAS_PHONE_NUMBER + " integer)");
		db.execSQL("create table phones (" + Phone.CONTACT_ID + " integer, " + Phone.NUMBER + " text, "
				+ Phone.TYPE + " integer)");
		return true;
	}

	@Override
	public void shutdown() {
		db.close();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		holdIfDue(uri);
		// Any URI other than Phone.CONTENT_URI reads the contacts table.
		String table = uri.equals(Phone.CONTENT_URI) ? "phones" : "contacts";
		// The app's own selection and arguments run against these columns unchanged.
		return db.query(table, projection, selection, args, null, null, order);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}
}
