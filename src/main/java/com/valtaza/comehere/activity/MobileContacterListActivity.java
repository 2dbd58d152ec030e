package com.valtaza.comehere.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valtaza.comehere.R;
import com.valtaza.comehere.adapter.MobileContacterListAdapter;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.async.ServiceTask;
import com.valtaza.comehere.async.ServiceTaskCallback;
import com.valtaza.comehere.bean.MobileContacter;
import com.valtaza.comehere.bean.Result;
import com.valtaza.comehere.bean.User;
import com.valtaza.comehere.db.DBApi;
import com.valtaza.comehere.xmpp.XmppApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists phone contacts that have a mobile number. Members already added as friends are stored
 * apart from non-friends and from non-users, and all are merged into one list after loading.
 */
public class MobileContacterListActivity extends BaseActivity implements AdapterView.OnItemClickListener,ServiceTaskCallback,View.OnClickListener{
	private List<MobileContacter> contactersHasAdd;
	private List<MobileContacter> contactersNotAdd;
	private List<MobileContacter> contacters;
	private List<MobileContacter> contactersInvite;
	private MobileContacterListAdapter adapter;
	private DBApi db;
	private XmppApi helper;
	private TextView noDataTip;
	private ListView listView;
	private TextView titleText;
	private Button backBtn;
	private ProgressBar progressBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_contact);
		contacters=new ArrayList<MobileContacter>();
		contactersInvite=new ArrayList<MobileContacter>();
		contactersHasAdd=new ArrayList<MobileContacter>();
		contactersNotAdd=new ArrayList<MobileContacter>();
		db=getDB();
		helper=getXmpp();
		initViews();
		// getContact runs through doInBackground; the result is handled in onPostExecute.
		new ServiceTask(this).execute();//读取本地通讯录
	}
	private void initViews(){
		noDataTip=(TextView)findViewById(R.id.tv_tip);
		listView=(ListView)findViewById(R.id.listview_contact);
		titleText=(TextView)findViewById(R.id.titleText);
		titleText.setText("手机通讯录");
		backBtn=(Button)findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		adapter=new MobileContacterListAdapter(MobileContacterListActivity.this, contacters);
		progressBar=(ProgressBar)findViewById(R.id.progressBar);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}
	@Override
	public void onClick(View v) {
		if(v==backBtn){
			finish();
		}
	}
	
	/**
	 * Runs off the main thread and fills only the three side lists; the adapter's list is changed
	 * later, on the main thread.
	 */
	public void getContact() throws Exception{
		String contactId = "";
		String disPlayName = "";
		String phoneNumber = "";
		Cursor cur = getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		try {
			// moveToFirst returns false for an empty cursor, so with no contacts the loop is skipped
			// and the cursor is still closed.
			if (cur.moveToFirst()) {

				int idColumn = cur.getColumnIndex(ContactsContract.Contacts._ID);
				int displayNameColumn = cur.getColumnIndex(
						ContactsContract.Contacts.DISPLAY_NAME);

				do {
					// Get the field values
					contactId = cur.getString(idColumn);
					//服务用户展示的名称,设备电话界面联系上上填入的名字
					disPlayName = cur.getString(displayNameColumn);

					// Check if the contact has a phone number
					int phoneCount = cur
							.getInt(cur
									.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
					// HAS_PHONE_NUMBER is 0 or 1; the second query is made only for contacts that have
					// at least one number.
					if (phoneCount != 0) {
						// Get the phone number
						Cursor phones = getContentResolver().query(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								null, 
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID
									+ " = " + contactId + " and " +
							ContactsContract.CommonDataKinds.Phone.TYPE+"="+ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
									,
								 null, null);
						try {
							if (phones.moveToFirst()) {
								do {
									phoneNumber =phones.getString(phones
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
									// Skips the user's own number; continue in a do-while still runs the
									// moveToNext test.
									if(phoneNumber.equals(App.getUid())){
										continue;
									}else{
										MobileContacter contacter;
										contacter=new MobileContacter();
										contacter.setName(disPlayName);
										contacter.setPhone(phoneNumber);

										// Non-users go to the invite list; for users, a local record of
										// that number marks them as already added.
										if(!isHeier(phoneNumber)){
											contacter.setCher(false);
											contactersInvite.add(contacter);
										}else{
											contacter.setCher(true);
											User user=db.getUser(phoneNumber);
											if(user!=null){
												contacter.setFriend(true);
												contactersHasAdd.add(contacter);
											}else{
												contacter.setFriend(false);
												contactersNotAdd.add(contacter);
											}
										}
									}
								} while (phones.moveToNext());
							}
						} finally {
							phones.close();
						}

					}
				} while (cur.moveToNext());
			}
		} finally {
			cur.close();
		}
	}

	@Override
	public Result doInBackground(Object value, int taskId) {
		Result result=new Result();
		try {
			getContact();
			result.what=Result.RESULT;
		} catch (Exception e) {
			result.what=Result.EXCEPTION;
			result.obj=e;
		}
		return result;
	}


	@Override
	public void onPostExecute(Result result, int taskId) {
		// Exceptions from the background run come back as EXCEPTION, with the exception in obj.
		if(result.what==Result.EXCEPTION){
			handleException((Exception)result.obj);
		}else{
			progressBar.setVisibility(View.INVISIBLE);
			// Order in the merged list: non-friend users, then non-users to invite, then friends
			// already added. Item positions follow this order.
			contacters.addAll(contactersNotAdd);
			contacters.addAll(contactersInvite);
			contacters.addAll(contactersHasAdd);
			adapter.notifyDataSetChanged();
			if(contacters.size()>0)
				noDataTip.setVisibility(View.INVISIBLE);
			else
				noDataTip.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MobileContacter contacter=contacters.get(position);
		// Only entries that use the app open a detail page; tapping a non-user does nothing.
		if(contacter.isCher()){
			Intent intent=new Intent(context, UserDetailActivity.class);
			Bundle b=new Bundle();
			b.putString("uid", contacter.getPhone());
			b.putString("nick", contacter.getName());
			intent.putExtras(b);
			startActivity(intent);
		}
	}
}
