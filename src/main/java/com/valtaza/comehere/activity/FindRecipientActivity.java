/*
 * Collects a recipient's phone, name, province, city, reason and order number, then asks the
 * server to reach that recipient. Location is requested in onCreate, and the find button refuses
 * to act until the first AMap fix has filled lat and lng in info and stopLocation has nulled the
 * manager. A valid form starts TASK_VERIFY, whose boolean result picks one of two dialogs. Either
 * dialog's SMS button starts TASK_SMS, which passes info to getXmpp().getRecipientLocation and
 * closes the screen on success. Province, city and reason are picked from a popup list below their
 * buttons, and a province change reloads the city list.
 */
package com.valtaza.comehere.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.valtaza.comehere.R;
import com.valtaza.comehere.app.Constant;
import com.valtaza.comehere.async.ServiceTask;
import com.valtaza.comehere.async.ServiceTaskCallback;
import com.valtaza.comehere.bean.ExpressInfo;
import com.valtaza.comehere.bean.Result;
import com.valtaza.comehere.dialog.BaseDialog;
import com.valtaza.comehere.dialog.ConfirmDialog;
import com.valtaza.comehere.dialog.HeierRecipientDialog;
import com.valtaza.comehere.dialog.SmsRecipientDialog;
import com.valtaza.comehere.util.PatternUtils;
import com.valtaza.comehere.util.UIHelper;

/**
 * 发现收件人
 */
 public class FindRecipientActivity extends BaseActivity implements
 	View.OnClickListener, TextWatcher,ServiceTaskCallback,AMapLocationListener{

 	private Button provinceBtn;
 	private Button cityBtn;
 	private Button reasonBtn;// 原因按钮
 	private Button findBtn;
 	private EditText mobileEdt;
 	private EditText nameEdt;
 	private EditText orderNoEdt;
 	private ListView list = null;
 	private OptionsAdapter adapter = null;
 	/**
 	 * Holds only the most recent popup; changePopState reads it to decide between closing and
 	 * opening.
 	 */
 	private PopupWindow pWindow = null; // 弹出的窗口对象
 	/**
 	 * A non-null value means no location fix has arrived yet; the find button tests exactly this.
 	 */
 	private LocationManagerProxy aMapLocManager;

 	/**
 	 * Task ids passed through ServiceTask into doInBackground and onPostExecute to pick the step.
 	 */
 	private static final int TASK_VERIFY = 0;
 	private static final int TASK_SMS = 1;
 	private String[] reasons = { "室主不在家", "地址填写不详细", "电话无人应答", "其他" };
 	private String[] provinces;
 	private String[] citys;
 	/**
 	 * Position last tapped in any popup list. It starts at 2, so the first province shown is
 	 * provinces[2], and onTextChanged uses it to choose that province's city array.
 	 */
 	private int index = 2;
 	/**
 	 * Filled in stages: lat and lng come from the location callback, the form fields come from the
 	 * find click, and TASK_SMS then sends it.
 	 */
 	private ExpressInfo info;

 	@Override
 	protected void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 		setContentView(R.layout.activity_find_recipient);
 		info = new ExpressInfo();
 		aMapLocManager = LocationManagerProxy.getInstance(this);
 		// Updates stop after the first fix or at onDestroy, in stopLocation, which sets
 		// aMapLocManager to null.
 		aMapLocManager.requestLocationUpdates(
 				LocationProviderProxy.AMapNetwork, 2000, 10, this);
 		((TextView) findViewById(R.id.titleText)).setText("寻找收件人");
 		((Button) findViewById(R.id.backBtn)).setOnClickListener(this);
 		mobileEdt = (EditText) findViewById(R.id.recipientMobile);
 		nameEdt = (EditText) findViewById(R.id.recipientName);
 		orderNoEdt = (EditText) findViewById(R.id.recipientOrderNo);
 		reasonBtn = (Button) findViewById(R.id.recipientReason);
 		findBtn = (Button) findViewById(R.id.recipientFind);
 		provinceBtn = (Button) findViewById(R.id.recipientProvince);
 		cityBtn = (Button) findViewById(R.id.recipientCity);
 		reasonBtn.setBackgroundResource(R.drawable.spinner_bg_before);
 		reasonBtn.setOnClickListener(this);
 		provinceBtn.setOnClickListener(this);
 		cityBtn.setOnClickListener(this);
 		findBtn.setOnClickListener(this);
 		// The listener is registered before the setText below, so setting the first province
 		// already fires onTextChanged and fills citys and the city button before the city list can
 		// be opened.
 		provinceBtn.addTextChangedListener(this);
 		provinces = this.getResources().getStringArray(R.array.province_item);
 		provinceBtn.setText(provinces[index]);
 	}

 	@Override
 	public void onClick(View v) {
 		if (v == reasonBtn) {
 			changePopState(reasonBtn, reasons);
 		} else if (v == provinceBtn) {
 			changePopState(provinceBtn, provinces);
 		} else if (v == cityBtn) {
 			changePopState(cityBtn, citys);
 		} else if (v == findBtn) {
 			if (aMapLocManager != null) {
 				UIHelper.toast(this, "您的位置暂未定位成功");
 			} else {
 				info.setPhone(mobileEdt.getText().toString());
 				info.setName(nameEdt.getText().toString());
 				info.setProvince(provinceBtn.getText().toString());
 				info.setCity(cityBtn.getText().toString());
 				info.setReason(reasonBtn.getText().toString());
 				info.setOrderid(orderNoEdt.getText().toString());
 				// Only phone and name are required; province, city, reason and order number are
 				// taken as shown.
 				if (info.getPhone().equals("") || info.getName().equals("")) {
 					UIHelper.toast(this, "请先输入所需信息");
 				} else {
 					// The phone format is checked locally, before any network call is made.
 					if (PatternUtils.isMobileNO(info.getPhone())) {
 						new ServiceTask(this, "请稍等...", true).execute(TASK_VERIFY);
 					} else {
 						UIHelper.toast(this, "无效的手机号码");
 					}
 				}
 			}
 		} else if (v.getId() == R.id.backBtn) {
 			showExitConfirmDialog();
 		}
 	}
 	
 	private void showExitConfirmDialog() {
 		ConfirmDialog dialog = new ConfirmDialog(this);
 		dialog.setContentText("确认要取消操作并退出吗？", "确认", "取消");
 		dialog.setOnDialogItemClick(new BaseDialog.OnDialogItemClick() {
 			
 			@Override
 			public void onDialogItemClick(Dialog d, int which) {
 				switch (which) {
 				case R.id.btnConfirm:
 					finish();
 					break;
 				default:
 					break;
 				}
 			}
 		});
 		dialog.show();
 	}

 	private void popWindow(final Button button, final String[] datas) {
 		View v = LayoutInflater.from(this).inflate(
 				R.layout.popup_listview, null);
 		list = (ListView) v.findViewById(R.id.listView);

 		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 			@Override
 			public void onItemClick(AdapterView<?> parent, View view,
 					int position, long id) {
 				// index is updated even when the already shown item is tapped again.
 				index = position;
 				// 判断当前的spinner按钮是否是用户选取得按钮
 				if (!datas[position].equals(button.getText()
 						.toString())) {
 					button.setText(datas[position]);
 					changePopState(button, datas);
 				} else {
 					changePopState(button, datas);
 				}
 			}
 		});
 		adapter = new OptionsAdapter(this, datas);
 		list.setAdapter(adapter);
 		list.setDivider(null);
 		// The width matches the anchor button, so the list lines up directly beneath it.
 		pWindow = new PopupWindow(v, button.getWidth(),
 				ViewGroup.LayoutParams.WRAP_CONTENT);
 		pWindow.setFocusable(true);
 		// PopupWindow needs a background drawable for touches outside it to dismiss it on older
 		// Android versions.
 		pWindow.setBackgroundDrawable(new BitmapDrawable());
 		pWindow.setOutsideTouchable(true);
 		pWindow.update();
 		pWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
 			@Override
 			public void onDismiss() {
 				// Restores the closed spinner background however the popup is dismissed.
 				button.setBackgroundResource(R.drawable.spinner_bg_before);
 			}
 		});
 		pWindow.showAsDropDown(button);
 	}

 	private void changePopState(Button view, String[] datas) {
 		// Any open popup is closed first, even one opened by another button, so tapping a second
 		// button while a list is open only closes the list.
 		if (pWindow != null && pWindow.isShowing()) {
 			if (pWindow != null) {
 				pWindow.dismiss();
 			}
 		} else {
 			view.setBackgroundResource(R.drawable.spinner_bg_after);
 			popWindow(view, datas);
 		}

 	}

 	/**
 	 * Adapter over a plain string array, one row per entry, with the position as the item id.
 	 */
 	public class OptionsAdapter extends BaseAdapter {

 		private Context context = null;
 		private String[] datas;

 		public OptionsAdapter(Context context, String[] datas) {
 			this.context = context;
 			this.datas = datas;
 		}

 		@Override
 		public int getCount() {
 			return datas.length;
 		}

 		@Override
 		public Object getItem(int position) {
 			return datas[position];
 		}

 		@Override
 		public long getItemId(int position) {
 			return position;
 		}

 		@Override
 		public View getView(int position, View convertView, ViewGroup parent) {
 			// A new row is inflated on each call and convertView is not reused.
 			View view = LayoutInflater.from(context).inflate(R.layout.item_popup_list, null);
 			TextView textStr = (TextView) view.findViewById(R.id.textView);
 			textStr.setText(getItem(position).toString());
 			// The last row gets a rounded background so the list's bottom edge is closed off.
 			if (position == getCount() - 1) {
 				textStr.setBackgroundResource(R.drawable.spinner_round_item_bg);
 			} else {
 				textStr.setBackgroundResource(R.drawable.spinner_item_bg);
 			}
 			return view;
 		}
 	}

 	@Override
 	public void beforeTextChanged(CharSequence s, int start, int count,
 			int after) {

 	}

 	@Override
 	public void onTextChanged(CharSequence s, int start, int before, int count) {
 		// index is used as the province position: the initial index 2 loads the third entry of
 		// Constant.CITY_ARRAY_OF_PROVINCES, and that array's first city becomes the button text.
 		citys = getResources().getStringArray(Constant.CITY_ARRAY_OF_PROVINCES[index]);
 		cityBtn.setText(citys[0]);
 	}

 	@Override
 	public void afterTextChanged(Editable s) {

 	}
 	
 	@Override
 	public Result doInBackground(Object value, int taskId) {
 		Result result = new Result();
 		try {
 			switch (taskId) {
 			case TASK_VERIFY:
 				// The verify step stores isHeier's boolean for the typed phone; the SMS step
 				// leaves obj null.
 				result.obj = isHeier(mobileEdt.getText().toString());
 				break;
 			case TASK_SMS:
 				getXmpp().getRecipientLocation(info);
 				break;
 			default:
 				break;
 			}
 			// Reached only if the chosen step did not throw; an unknown task id still reports
 			// RESULT.
 			result.what = Result.RESULT;
 		} catch (Exception e) {
 			result.what = Result.EXCEPTION;
 			result.obj = e;
 		}
 		return result;
 	}

 	@Override
 	public void onPostExecute(Result result, int taskId) {
 		if (result.what == Result.EXCEPTION) {
 			handleException((Exception) result.obj);
 		} else {
 			switch (taskId) {
 			case TASK_VERIFY:
 				// Unboxes the boolean that doInBackground stored from isHeier for this task.
 				showDialog((Boolean) result.obj);
 				break;
 			case TASK_SMS:
 				UIHelper.toast(this, "发送成功！");
 				finish();
 				break;
 			default:
 				break;
 			}
 		}
 	}
 	
 	/**
 	 * Both branches wire the SMS button to the same TASK_SMS run; the verify result only chooses
 	 * which dialog type is shown.
 	 */
 	private void showDialog(boolean isHeier){
 		if (isHeier) {
 			HeierRecipientDialog dialog = new HeierRecipientDialog(this);
 			dialog.setOnDialogItemClick(new BaseDialog.OnDialogItemClick() {
 				
 				@Override
 				public void onDialogItemClick(Dialog d, int which) {
 					switch (which) {
 					case R.id.smsBtn:
 						new ServiceTask(FindRecipientActivity.this, "请稍等...", true).execute(TASK_SMS);
 						break;
 					default:
 						break;
 					}
 				}
 			});
 			dialog.show();
 		} else {
 			SmsRecipientDialog dialog = new SmsRecipientDialog(this);
 			dialog.setOnDialogItemClick(new BaseDialog.OnDialogItemClick() {
 				
 				@Override
 				public void onDialogItemClick(Dialog d, int which) {
 					switch (which) {
 					case R.id.smsBtn:
 						new ServiceTask(FindRecipientActivity.this, "请稍等...", true).execute(TASK_SMS);
 						break;
 					default:
 						break;
 					}
 				}
 			});
 			dialog.show();
 		}
 	}
 	

 	/**
 	 * Required by the listener interface; only the AMapLocation overload below acts on a fix.
 	 */
 	@Override
 	public void onLocationChanged(Location location) {
 	}

 	@Override
 	public void onStatusChanged(String provider, int status, Bundle extras) {
 	}

 	@Override
 	public void onProviderEnabled(String provider) {
 	}

 	@Override
 	public void onProviderDisabled(String provider) {
 	}

 	@Override
 	public void onLocationChanged(AMapLocation location) {
 		// A null fix is ignored and updates keep running.
 		if (location != null) {
 			info.setLat(location.getLatitude());
 			info.setLng(location.getLongitude());
 			Log.i(TAG, "info:" + info);
 			// Stopping after the first fix also nulls aMapLocManager, which is what unlocks the
 			// find button.
 			stopLocation();
 		}
 	}

 	private void stopLocation() {
 		// The null check makes a repeat call, for example from onDestroy after a fix, do nothing
 		// beyond the assignment.
 		if (aMapLocManager != null) {
 			aMapLocManager.removeUpdates(this);
 			aMapLocManager.destory();
 		}
 		aMapLocManager = null;
 	}

 	@Override
 	protected void onDestroy() {
 		// A screen left before its first fix stops locating.
 		stopLocation();
 		super.onDestroy();
 	}
 	
 	@Override
 	public boolean onKeyDown(int keyCode, KeyEvent event) {

 		// Back opens the same exit confirmation as the title bar's back button.
 		if (keyCode == KeyEvent.KEYCODE_BACK) {
 			showExitConfirmDialog();
 		}

 		// Without super.onKeyDown the back key is not tracked, so its release does not finish the
 		// screen: only the confirm dialog does.
 		return false;
 	}
 }
