/*
 * Shows nearby users sorted by distance after one location fix. Creation reads the saved gender
 * filter, with "all" as the default, and starts AMap network location updates behind a progress
 * dialog. The first non-null fix fills myLoc, stops the updates and runs a ServiceTask whose
 * background step asks getXmpp() for nearby friends; onPostExecute then refills the nearFriends
 * list that the adapter draws. A slide-in menu picks the female, male or all filter, which reloads
 * the list and saves the choice, or opens a dialog that clears the user's position on the server.
 * The taskType field keeps the last task started here, so onDestroy can tell whether a clear was
 * run.
 */
package com.valtaza.comehere.activity;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.valtaza.comehere.R;
import com.valtaza.comehere.adapter.NearFriendListAdapter;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.async.ServiceTask;
import com.valtaza.comehere.async.ServiceTaskCallback;
import com.valtaza.comehere.bean.MyCoordinate;
import com.valtaza.comehere.bean.NearFriend;
import com.valtaza.comehere.bean.Result;
import com.valtaza.comehere.dialog.BaseDialog;
import com.valtaza.comehere.dialog.ClearLocationDialog;
import com.valtaza.comehere.dialog.ConfirmDialog;
import com.valtaza.comehere.dialog.CustomProgressDialog;
import com.valtaza.comehere.pulltorefresh.PullToRefreshBase;
import com.valtaza.comehere.pulltorefresh.PullToRefreshListView;
import com.valtaza.comehere.util.UIHelper;

import java.util.ArrayList;
import java.util.List;

public class NearFriendActivity extends BaseActivity implements View.OnClickListener,
		BaseDialog.OnDialogItemClick, ServiceTaskCallback, AdapterView.OnItemClickListener, AMapLocationListener,
		Handler.Callback {
	/**
	 * Task codes given to ServiceTask.execute and switched on in doInBackground and onPostExecute.
	 * doInBackground has no case for TASK_END, so that task comes back with what set to RESULT and
	 * obj unset, and onPostExecute then finishes the activity.
	 */
	private static final int TASK_LOCATION = 0;
	private static final int TASK_END = 1;
	private static final int TASK_CLEAR = 2;

	private Button nearSet; // 设置按钮
	private Button backBtn;
	private ClearLocationDialog clearLocationDialog;

	/**
	 * The adapter holds this same instance, so results are cleared and copied into it in place and
	 * the list is never reassigned.
	 */
	private List<NearFriend> nearFriends;// 附近朋友列表

	private PullToRefreshListView listView;
	private NearFriendListAdapter adapter;

	// popupmenu #########################

	private View popupMenu;
	/**
	 * True from the moment the menu is shown until the 0x102 hide step runs; onClick and onKeyDown
	 * use it to choose between opening the menu and closing it.
	 */
	private boolean isMenuShow = false;
	private Animation showAnim;
	private Animation hideAnim;

	// 0 获取附近的人
	// 1 结束
	// 2 清除本人位置信息

	private int taskType = 0;
	private TextView noDataText;

	private TextView titleText;
	private LocationManagerProxy aMapLocManager;
	/**
	 * Gender filter sent with the nearby query: "female", "male" or "all", set in onClick and
	 * saved through setNearMode.
	 */
	private String sex;
	/**
	 * Filled by the first fix. Its uname stays null until then, and onResume relies on that to
	 * tell whether locating has to start again.
	 */
	private MyCoordinate myLoc;

	private CustomProgressDialog progressDialog;
	private View topbar;

	// 弹窗管理线程
	private Handler hideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler is built in a field initializer of the activity, so it runs on the main
			// thread even when MyThread posts to it. 0x101 plays the hide animation, and 0x102,
			// sent 200 ms later, hides the menu and clears isMenuShow.
			switch (msg.what) {
			// 弹窗隐藏动画
			case 0x101:
				findViewById(R.id.layout_menu).startAnimation(hideAnim);
				break;
			// 关闭弹窗
			case 0x102:
				popupMenu.setVisibility(View.INVISIBLE);
				isMenuShow = false;
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_near_friend);
		nearFriends = new ArrayList<NearFriend>();
		myLoc = new MyCoordinate();
		sex = getPref().getNearMode("all");
		showAnim = AnimationUtils.loadAnimation(this, R.anim.topbar_anim_popup_show);
		hideAnim = AnimationUtils.loadAnimation(this, R.anim.topbar_anim_popup_hide);
		initLocClient();
		initView();
	}

	private void initLocClient() {
		aMapLocManager = LocationManagerProxy.getInstance(this);
		// Uses the network provider with a 2000 ms minimum interval and a 10 m minimum distance,
		// with this activity as listener; stopLocation ends the updates once the first fix
		// arrives.
		aMapLocManager.requestLocationUpdates(LocationProviderProxy.AMapNetwork, 2000, 10,
				this);
		// Each call builds a new cancelable progress dialog; the fix callback and stopLocation
		// dismiss it.
		progressDialog = UIHelper.getDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setMessage("正在定位...");
		progressDialog.show();
	}

	// view相关 ======================================================

	private void initView() {
		nearSet = (Button) findViewById(R.id.nearSet);
		nearSet.setOnClickListener(this);
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText("附近的人");
		noDataText = (TextView) findViewById(R.id.tv_no_data);
		topbar = findViewById(R.id.topbar);
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		adapter = new NearFriendListAdapter(NearFriendActivity.this, nearFriends);
		listView.setAdapter(adapter);
		// Refresh is pulled from the top only. A pull reruns the TASK_LOCATION query with the
		// current myLoc and sex and takes no new location fix; it also leaves the taskType field
		// unchanged.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listView.setOnItemClickListener(this);
		// Set a listener to be invoked when the list should be refreshed.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Do work to refresh the list here.
				new ServiceTask(NearFriendActivity.this).execute(TASK_LOCATION);
			}
		});
		// 默认显示位置，隐藏设置
		if (popupMenu == null) {
			// popupMenu is null on the first setup, so the menu buttons get this listener once and
			// the menu starts hidden.
			findViewById(R.id.seekGril).setOnClickListener(this);
			findViewById(R.id.seekBoy).setOnClickListener(this);
			findViewById(R.id.seekAll).setOnClickListener(this);
			findViewById(R.id.clearPosition).setOnClickListener(this);
			findViewById(R.id.gap).setOnClickListener(this);
			popupMenu = findViewById(R.id.popup_nearfriend);
			popupMenu.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// The three filter buttons set sex and reload. clearPosition asks for confirmation and
		// hides the menu at once, without animation. nearSet toggles the menu, and a tap on the
		// gap area outside the menu closes it through MyThread's animated hide.
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.seekGril:
			sex = "female";
			getNearData();
			break;
		case R.id.seekBoy:
			sex = "male";
			getNearData();
			break;
		case R.id.seekAll:
			sex = "all";
			getNearData();
			break;
		case R.id.clearPosition:
			clearLocationDialog = new ClearLocationDialog(NearFriendActivity.this);
			clearLocationDialog.setOnDialogItemClick(this);
			clearLocationDialog.show();
			popupMenu.setVisibility(View.INVISIBLE);
			isMenuShow = false;
			break;
		case R.id.nearSet:
			if (!isMenuShow) {
				popupMenu.setVisibility(View.VISIBLE);
				popupMenu.setFocusable(true);
				findViewById(R.id.layout_menu).startAnimation(showAnim);
				isMenuShow = true;
			} else {
				// 更新弹窗管理线程的状态，准备关闭图层
				new Thread(new MyThread()).start();
			}
			break;
		case R.id.gap:

			new Thread(new MyThread()).start();
			break;
		}
	}

	/**
	 * Starts the query with a progress message, hides the menu at once and saves the chosen filter
	 * so the next creation starts with it.
	 */
	private void getNearData() {
		taskType = TASK_LOCATION;
		new ServiceTask(this, "正在获取...").execute(taskType);
		popupMenu.setVisibility(View.INVISIBLE);
		isMenuShow = false;
		getPref().setNearMode(sex);
	}

	@Override
	public void onDialogItemClick(Dialog dialog, int item) {
		// Only the dialog's logout item starts the clear; any other item id is ignored.
		switch (item) {
		case R.id.logout:
			taskType = TASK_CLEAR;
			// 确定清除，清除位置信息
			new ServiceTask(this, "正在清除").execute(taskType);
			break;
		}
	}

	@Override
	public Result doInBackground(Object value, int taskType) {
		// what starts as RESULT, so a task code with no case here, such as TASK_END, returns a
		// plain success with obj unset. An exception from either call comes back in obj with what
		// set to EXCEPTION.
		Result result = new Result();
		result.what = Result.RESULT;
		switch (taskType) {
		case TASK_LOCATION:
			try {
				result.obj = getXmpp().getNearFriends(myLoc, sex);
			} catch (Exception e) {
				result.obj = e;
				result.what = Result.EXCEPTION;
			}
			break;
		case TASK_CLEAR:
			try {
				getXmpp().clearLocation();
			} catch (Exception e) {
				result.obj = e;
				result.what = Result.EXCEPTION;
			}
			break;
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onPostExecute(Result result, int taskType) {
		switch (taskType) {
		case TASK_LOCATION:
			if (result.what == Result.EXCEPTION) {
				handleException((Exception) result.obj);
			} else {
				// Copies the results into the shared list instead of swapping references, then
				// sorts only when the list is non-empty.
				List<NearFriend> data = (List<NearFriend>) result.obj;
				nearFriends.clear();
				nearFriends.addAll(data);
				// The no-data label shows only when the list comes back empty.
				if (nearFriends.size() > 0) {
					noDataText.setVisibility(View.INVISIBLE);
					orderByDistance();
				} else {
					noDataText.setVisibility(View.VISIBLE);
				}
				adapter.notifyDataSetChanged();
			}
			// Ends the pull-to-refresh state after both success and failure.
			listView.onRefreshComplete();
			break;
		case TASK_END:
			finish();
			break;
		case TASK_CLEAR:
			// On failure the activity stays open; on success, confirming the dialog finishes it.
			if (result.what == Result.EXCEPTION) {
				handleException((Exception) result.obj);
				ConfirmDialog failDialog = new ConfirmDialog(this);
				failDialog.setContentText("位置信息清除失败。", "确认");
				failDialog.show();
			} else {
				ConfirmDialog dialog = new ConfirmDialog(this);
				dialog.setContentText("位置信息已清除。", "确认");
				dialog.setOnDialogItemClick(new BaseDialog.OnDialogItemClick() {

					@Override
					public void onDialogItemClick(Dialog dialog, int item) {
						switch (item) {
						case R.id.btnConfirm:
							NearFriendActivity.this.finish();
							break;
						}
					}
				});
				dialog.show();
			}
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Handler.Callback hook: any message that reaches it only redraws the list from
		// nearFriends, and it returns false, leaving the message unhandled.
		adapter.notifyDataSetChanged();
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// jump to userInfo page
		Intent intent = new Intent(NearFriendActivity.this, UserDetailActivity.class);
		Bundle bundle = new Bundle();
		// Subtracts one from the row position, so position 1 opens nearFriends.get(0); the user
		// name goes out under the "uid" key.
		bundle.putString("uid", nearFriends.get(position - 1).getUname());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Locating stopped by onPause before the first fix starts again.
		if (aMapLocManager == null && myLoc.getUname() == null) {
			initLocClient();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops locating whenever the screen leaves the foreground; onResume starts it again
		// while no fix has come, so a fix is taken only once per creation.
		stopLocation();
	}

	@Override
	protected void onDestroy() {
		// After a clear, this skips the TASK_END task; otherwise it starts one, whose post step
		// calls finish.
		if (taskType != TASK_CLEAR) {
			new ServiceTask(this).execute(TASK_END);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With the menu open, back plays the hide sequence and returns false without reaching
		// super, so the activity stays open. Any other key also returns false without super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isMenuShow)
				return super.onKeyDown(keyCode, event);
			else {
				// 更新弹窗管理线程的状态，准备关闭图层
				new Thread(new MyThread()).start();
			}
		}
		return false;
	}

	private void stopLocation() {
		// Nulling the manager lets onResume see that locating has stopped. A second call finds it
		// null and only dismisses the dialog again.
		progressDialog.dismiss();
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destory();
		}
		aMapLocManager = null;
	}

	// 弹窗管理
	private class MyThread implements Runnable {
		/**
		 * Runs off the main thread, so the 200 ms wait does not block the UI; the pause lets the
		 * hide animation play before 0x102 makes the menu invisible. An interrupt cuts the wait
		 * short, but 0x102 is still sent.
		 */
		public void run() {
			Message message = new Message();
			message.what = 0x101;
			hideHandler.sendMessage(message);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			message = new Message();
			message.what = 0x102;
			hideHandler.sendMessage(message);
		}
	}

	/**
	 * The plain Android Location callbacks do nothing; fixes are handled only by the AMapLocation
	 * overload below.
	 */
	@Override
	public void onLocationChanged(final Location location) {

	}

	@Override
	public void onStatusChanged(final String provider, final int status, final Bundle extras) {

	}

	@Override
	public void onProviderEnabled(final String provider) {

	}

	@Override
	public void onProviderDisabled(final String provider) {
	}

	@Override
	public void onLocationChanged(final AMapLocation location) {
		// Dismisses the dialog even for a null location, while the updates keep running until a
		// non-null fix arrives.
		progressDialog.dismiss();
		if (location != null) {
			myLoc.setLat(location.getLatitude());
			myLoc.setLng(location.getLongitude());
			myLoc.setUname(App.getUid());
			// Stopping before the query keeps later updates from starting a second load. Because
			// myLoc now has a uname, onResume will not restart locating.
			stopLocation();// 停止定位
			taskType = TASK_LOCATION;
			// 获取附近朋友信息
			new ServiceTask(this, "正在获取...").execute(taskType);
		}
	}

	/**
	 * 升序排列
	 */
	private void orderByDistance() {
		// Quadratic exchange sort, ascending by distance: for each i, any later entry with a
		// smaller distance is swapped into slot i. With distances 5, 2, 8, i=0 swaps 5 and 2 to
		// give 2, 5, 8, and no later pair is out of order.
		for (int i = 0; i < nearFriends.size(); i++) {
			for (int j = i + 1; j < nearFriends.size(); j++) {
				if (nearFriends.get(i).getDistance() > nearFriends.get(j).getDistance()) {
					NearFriend temp = nearFriends.get(i);
					nearFriends.set(i, nearFriends.get(j));
					nearFriends.set(j, temp);
				}
			}
		}
	}

}
