/*
 * Two-step area picker on one ListView. The list first shows provinces from a string-array
 * resource, and tapping one swaps the adapter to that province's cities. Tapping a city sends
 * uname, province and city as JSON over XMPP inside a ServiceTask, and success returns the pair
 * with RESULT_OK. The back button goes from the city list back to provinces before it closes the
 * screen.
 */
package com.valtaza.comehere.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.app.Constant;
import com.valtaza.comehere.async.ServiceTask;
import com.valtaza.comehere.async.ServiceTaskCallback;
import com.valtaza.comehere.bean.Result;
import com.valtaza.comehere.util.UIHelper;
import com.valtaza.comehere.util.Utils;

/**
 * 选择地区：先选省份，再选城市；保存到服务器后把 "province" 和 "city" 返回给调用者。
 */
public class SetAreaActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, ServiceTaskCallback {
	private TextView titleText;
	private Button backBtn;
	private ListView provinceListView;

	/**
	 * Loaded once in onCreate; its order must match Constant.CITY_ARRAY_OF_PROVINCES, because one
	 * list position indexes both arrays.
	 */
	private String[] provinces;
	// 已选的省份，为 null 时列表显示省份
	private String province;
	/**
	 * Set just before the task starts and read again on the background thread and in
	 * onPostExecute.
	 */
	private String city;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setarea);
		titleText = (TextView) findViewById(R.id.titleText);
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		provinceListView = (ListView) findViewById(R.id.provinceListView);
		provinceListView.setOnItemClickListener(this);
		provinces = getResources().getStringArray(R.array.province_item);
		showProvinces();
	}

	/**
	 * Clearing province switches the list back to province mode, which both onItemClick and
	 * onClick test.
	 */
	private void showProvinces() {
		province = null;
		titleText.setText("地区");
		provinceListView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, provinces));
	}

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			// Back from the city list returns to provinces; with no province chosen it closes the
			// screen without setting a result.
			if (province != null) {
				showProvinces();
			} else {
				finish();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (province == null) {
			// 城市数组与 province_item 一一对应
			province = provinces[position];
			titleText.setText(province);
			// Example: tapping position 0 picks provinces[0] and loads the resource at
			// CITY_ARRAY_OF_PROVINCES[0] as the city list.
			String[] citys = getResources().getStringArray(
					Constant.CITY_ARRAY_OF_PROVINCES[position]);
			provinceListView.setAdapter(new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, citys));
		} else if (!Utils.isNetOK(this)) {
			UIHelper.toast(context, "没有可用网络");
		} else {
			// The city is read back from the adapter, which now holds city names.
			city = (String) parent.getItemAtPosition(position);
			new ServiceTask(this, "提交中...").execute();
		}
	}

	@Override
	public Result doInBackground(Object value, int taskId) {
		Result result = new Result();
		try {
			JsonObject json = new JsonObject();
			json.addProperty("uname", App.getUid());
			json.addProperty("province", province);
			json.addProperty("city", city);
			getXmpp().setUserInfo(json.toString());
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
			// On failure the screen stays on the city list, so another tap can retry.
			handleException((Exception) result.obj);
		} else {
			Intent intent = new Intent();
			intent.putExtra("province", province);
			intent.putExtra("city", city);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
