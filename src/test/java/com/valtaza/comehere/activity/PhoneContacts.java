package com.valtaza.comehere.activity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import org.robolectric.Robolectric;

/**
 * The phone's address book for a test: the contacts provider's contacts and phone numbers, queried
 * with the selection the app passes.
 */
public class PhoneContacts extends ContentProvider {
	private SQLiteDatabase db;

	public static PhoneContacts install() {
		return Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
	}

	/** A contact and its mobile numbers (none: a contact without a number). */
	public PhoneContacts add(String name, String... mobiles) {
		ContentValues contact = new ContentValues();
		contact.put(Contacts.DISPLAY_NAME, name);
		contact.put(Contacts.HAS_PHONE_NUMBER, mobiles.length > 0 ? 1 : 0);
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

	@Override
	public boolean onCreate() {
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
		String table = uri.equals(Phone.CONTENT_URI) ? "phones" : "contacts";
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
