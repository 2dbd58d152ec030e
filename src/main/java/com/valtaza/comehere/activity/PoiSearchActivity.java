/*
 * Searches for points of interest near a centre point with the map SDK and lists them ten at a
 * time in a pull-to-refresh list. The centre comes from the launching intent's "point" extra or,
 * when the intent has no extras, from one network location fix, which also supplies the city used
 * for queries and input tips. Typing asks for input tips, and Enter or picking a tip starts a
 * search at page 0; pulling the list down or up re-sends the same query for the neighbouring page.
 * onPoiSearched fills the shared poiItems list, records the page and sets the allowed pull
 * directions, while tapping a row fetches details for a dialog and the map button hands the
 * current search to PoiMapActivity.
 */
package com.valtaza.comehere.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Inputtips.InputtipsListener;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.Cinema;
import com.amap.api.services.poisearch.Dining;
import com.amap.api.services.poisearch.Hotel;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.poisearch.PoiSearch.OnPoiSearchListener;
import com.amap.api.services.poisearch.PoiSearch.Query;
import com.amap.api.services.poisearch.PoiSearch.SearchBound;
import com.amap.api.services.poisearch.Scenic;
import com.valtaza.comehere.R;
import com.valtaza.comehere.dialog.ConfirmDialog;
import com.valtaza.comehere.pulltorefresh.PullToRefreshBase;
import com.valtaza.comehere.pulltorefresh.PullToRefreshBase.Mode;
import com.valtaza.comehere.pulltorefresh.PullToRefreshBase.OnLastItemVisibleListener;
import com.valtaza.comehere.pulltorefresh.PullToRefreshBase.OnPullEventListener;
import com.valtaza.comehere.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.valtaza.comehere.pulltorefresh.PullToRefreshBase.State;
import com.valtaza.comehere.pulltorefresh.PullToRefreshListView;
import com.valtaza.comehere.util.UIHelper;
import com.valtaza.comehere.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class PoiSearchActivity extends BaseActivity implements TextWatcher,
		OnKeyListener, OnClickListener,OnPoiSearchListener ,AMapLocationListener {


	private AutoCompleteTextView searchText;// 输入搜索关键字
	/**
	 * Keyword of the last search, refreshed by searchButtonProcess and searchPoi and passed to the
	 * map screen.
	 */
	private String content;// 输入的内容
	private Button backBtn, mapBtn;
	private ProgressBar progressBar;
	private PoiSearch poiSearch = null;
	private Query query;// Poi查询条件类
	/**
	 * Centre of the 2000 m search circle; searchPoi sends nothing while this is null, and the map
	 * button reads it without a check.
	 */
	private LatLonPoint llp = null; // 中心点
	/**
	 * Zero-based page index, set only from a non-empty reply's query, so it always names the page
	 * on screen rather than one still in flight.
	 */
	private int currentIndex;// 当前页面，从0开始计数
	private AMapLocation aMapLocation;
	private PullToRefreshListView mListView;
	private MyListAdapter adapter; 
	/**
	 * The same list object is handed to MyListAdapter, so it must be changed in place
	 * (clear/addAll) and never reassigned.
	 */
	private ArrayList<PoiItem> poiItems ; // poi结果集
	private String myCity; // 当前定位的城市
	/**
	 * Stays -1 when the intent carries no "chatType"; only forwarded to the map screen.
	 */
	private int chatType = -1; // 聊天的类型
	private String  chattingId; // 聊天对象Uid或群id
	
	private LocationManagerProxy aMapLocManager;
	private TextView noDataTip;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_serach_poi);
		poiItems = new ArrayList<PoiItem>();
		initViews();
	}


	@Override
	protected void onResume() {
		// This runs on every resume, so without extras a fresh location request is made each time
		// the screen returns, because onPause has stopped and dropped the manager.
		Bundle data = getIntent().getExtras();
		if (data != null) {
			// With extras present, "point" is read as latitude at index 0 and longitude at index
			// 1, and no location request is made, so myCity stays unset.
			double[] point = data.getDoubleArray("point");
			llp = new LatLonPoint(point[0], point[1]);
			chattingId = data.getString("chatId");
			chatType = data.getInt("chatType", -1);
		} else {
			//当前地理位置
			initLocClient();
		}
		
		super.onResume();
	}

	/**
	 * 初始化定位
	 */
	private void initLocClient() {
		// The manager is recreated here after stopLocation has set it to null.
		if(aMapLocManager == null)
		{
			aMapLocManager = LocationManagerProxy.getInstance(this);
		}
		// 网络定位，最短间隔2000毫秒，距离间隔10米
		aMapLocManager.requestLocationUpdates(
				LocationProviderProxy.AMapNetwork, 2000, 10, this);
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		searchText = (AutoCompleteTextView) findViewById(R.id.searchContent);// 设置搜索框
		backBtn = (Button) findViewById(R.id.backBtn); // 返回按钮
		mapBtn = (Button) findViewById(R.id.mapBtn); // 地图按钮
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		noDataTip = (TextView) findViewById(R.id.tv_tip);
		noDataTip.setVisibility(View.GONE);
		searchText.addTextChangedListener(this);// 添加文本输入框监听事件
		backBtn.setOnClickListener(this);
		mapBtn.setOnClickListener(this);
		
		// The list was created empty in onCreate just before this call, so the map button starts
		// hidden until a non-empty page arrives.
		if(poiItems.size() == 0)
		{
			mapBtn.setVisibility(View.INVISIBLE);
		}

		mListView = (PullToRefreshListView) findViewById(R.id.listView);
		searchText.setOnKeyListener(this);
		
		adapter = new MyListAdapter(poiItems);

		// Pulling stays off until the first successful reply picks a mode in onPoiSearched.
		mListView.setMode(Mode.DISABLED);
		
		mListView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Labels are one-based while currentIndex is zero-based, so the previous page's
				// number equals currentIndex; at currentIndex 2 (third page) this shows page 2.
				if (firstVisibleItem == 0) {
					mListView.getLoadingLayoutProxy().setPullLabel("下拉加载第"+ currentIndex + "页");
				}
			}
		});

		mListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Next page in one-based numbering: currentIndex 0 shows page 2.
				int nextPage = currentIndex + 2;
				mListView.getLoadingLayoutProxy().setPullLabel(
						"上拉加载第"
								+ nextPage
								+ "页");
			}
		});
		mListView.setOnPullEventListener(new OnPullEventListener<ListView>() {

			public void onPullEvent(PullToRefreshBase<ListView> refreshView,
					State event, Mode direction) {

				// For BOTH the release label keeps 0, because neither branch sets a page.
				int nextPage = 0;
				switch (direction) {
				case PULL_FROM_START:
					nextPage = currentIndex;
					refreshView.getLoadingLayoutProxy().setPullLabel(
							"下拉加载第"
									+ nextPage + "页");
					break;
				case PULL_FROM_END:
					nextPage = currentIndex + 2;
					refreshView.getLoadingLayoutProxy().setPullLabel(
							"上拉加载第"
									+ nextPage + "页");
					break;
				case BOTH:
					break;
				}

				refreshView.getLoadingLayoutProxy().setRefreshingLabel("正在加载...");
				refreshView.getLoadingLayoutProxy().setReleaseLabel(
						"松开加载第" + nextPage + "页");
			}
		});

		mListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {

				goToPrevPage();
			}

			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {

				goToNextPage();
			}

		});

		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int index,
					long arg3) {
				// The position is shifted down by one before indexing poiItems, so position 1 maps
				// to the first result.
				doSearchPoiDetail(poiItems.get(index - 1).getPoiId());
			}
		});

		
		ListView actualListView = mListView.getRefreshableView();
		registerForContextMenu(actualListView);
		actualListView.setAdapter(adapter);
	}

	private void searchButtonProcess() {
		content = searchText.getText().toString();
		// Every new search starts at the first page.
		currentIndex = 0;
		// An empty keyword does nothing: no toast, no spinner.
		if (!"".equals(content)) {
			if (!Utils.isNetOK(this)) {
				
				UIHelper.toast(this,"没有可用网络");
				return;
			}
			if (llp != null) {// 如果已经初始化定位数据，开始搜索
				searchPoi();
			} else {// 如果没有初始化定位数据，就请求定位
				// Without a centre, the search waits for a location fix, which starts it while the
				// spinner shows. aMapLocManager is null after stopLocation, so no request is made
				// here once location was stopped by onPause or by a fix. The spinner is still shown
				// below.
				if(aMapLocManager != null){
					aMapLocManager.requestLocationUpdates(
							LocationProviderProxy.AMapNetwork, 2000, 10, this);
				}
			}
			// 关闭键盘
			hideSoftInput();
			// 显示加载进度
 			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 查询Poi详情
	 * @param id
	 */
	public void doSearchPoiDetail(String id) {
		// Details reuse the PoiSearch built by the last searchPoi, so nothing happens before a
		// search has run. The answer arrives in onPoiItemDetailSearched.
		if (poiSearch != null && id != null) {
			poiSearch.searchPOIDetailAsyn(id);
		}
	}

	public void searchPoi() {
		content = searchText.getText().toString();
		if (content.equals("")) {
			return;
		}

		// A new Query object is built for each search. onPoiSearched only accepts replies whose
		// query equals this one, so replies to an older search are dropped.
		query = new Query(content, "", myCity);// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
		query.setPageSize(10);// 设置每页最多返回多少条poiitem
		query.setPageNum(currentIndex);// 设置查询页码
		query.setLimitDiscount(false);
		query.setLimitGroupbuy(false);
		// Without a centre the query is stored but nothing is sent; onLocationChanged calls this
		// again once a fix arrives.
		if (llp != null) {
			poiSearch = new PoiSearch(this, query);
			poiSearch.setOnPoiSearchListener(this);
			// 设置搜索区域为以llp为圆心，其周围2000米范围,最后一个参数表示是否只搜索在圆内的Poi
			poiSearch.setBound(new SearchBound(llp, 2000, true));
			poiSearch.searchPOIAsyn();// 异步搜索
		}
	}


	/**
	 * 上一页
	 */
	private void goToPrevPage() {
		// On the first page, pull-down just ends the refresh animation.
		if (currentIndex == 0) {
			mListView.onRefreshComplete();
			return;
		}
		// currentIndex follows the page once it arrives, in onPoiSearched.
		if (query != null && poiSearch != null) {
			// The stored query is changed in place, so its reply still equals query and passes the
			// check in onPoiSearched.
			query.setPageNum(currentIndex - 1);
			poiSearch.searchPOIAsyn();
		}

	}

	/**
	 * 下一页
	 */
	private void goToNextPage() {
			// This runs only from pull-up, which onPoiSearched allows only after a successful
			// search, so query and poiSearch are set by then. currentIndex follows the page once
			// it arrives.
			query.setPageNum(currentIndex + 1);
			poiSearch.searchPOIAsyn();
			
	}

	/**
	 * 停止定位
	 */
	private void stopLocation() {
		// The manager is removed and then dropped, so initLocClient and searchButtonProcess know
		// that no request is active.
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destory();
		}
		aMapLocManager = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopLocation();
	}


	/**
	 * 隐藏软键盘
	 */
	private boolean hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Returns the input method manager's result; searchButtonProcess ignores it.
		return imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (v == searchText) {
			// Only the key-down half of Enter starts a search, so one press runs it once; the
			// event is consumed so the field gets no newline.
			if (keyCode == KeyEvent.KEYCODE_ENTER
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				// 开始搜索
				searchButtonProcess();
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if(v == backBtn){
			finish();
		}
		else if(v == mapBtn){
			// The map button is visible only after a non-empty reply, and searches are only sent
			// when llp is set, so llp is non-null here.
			Intent intent = new Intent(PoiSearchActivity.this , PoiMapActivity.class);
			double[] point = new double[] { llp.getLatitude(), llp.getLongitude() }; // 中心点			
			// 要传递的值为经纬度，根地图上的位置	
			Bundle bundle = new Bundle();
			bundle.putDoubleArray("point", point);
			bundle.putString("poiKeyword", content); 
			bundle.putInt("poiIndex", currentIndex); // 当前页码
			bundle.putString("city", myCity); 
			bundle.putInt("chatType" ,chatType);
			bundle.putString("chatId" ,chattingId);
			intent.putExtras(bundle);
			startActivity(intent);
		}
		
	}
	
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
		// One fix is enough: it sets the centre and city, then stops updates.
		if (location != null) {
			aMapLocation = location;
			double geoLat = location.getLatitude();
			double geoLng = location.getLongitude();
			myCity = location.getCity();
			Log.i(TAG, "myCity:"+myCity);
			llp = new LatLonPoint(geoLat, geoLng);
			stopLocation();
			// A search asked for before the fix is still waiting, with its spinner shown.
			if (progressBar.getVisibility() == View.VISIBLE) {
				searchPoi();
			}
		}
	}

	@Override
	public void onPoiItemDetailSearched(PoiItemDetail poiDetail, int resultCode) {// POI详情回调
		
		// Codes other than 0, 27 and 32 produce no message.
		if (resultCode == 0) {
			if (poiDetail != null) {
				StringBuffer sb = new StringBuffer(poiDetail.getSnippet());
				// With a group-buy or discount, the text is the snippet followed by the first of
				// each; otherwise it is rebuilt as address, phone and type lines.
				if((poiDetail.getGroupbuys() != null && poiDetail.getGroupbuys().size() > 0) || 
						(poiDetail.getDiscounts() != null && poiDetail.getDiscounts().size()>0))
				{
					if (poiDetail.getGroupbuys() != null && poiDetail.getGroupbuys().size() > 0) { 
						sb.append("\n团购："+poiDetail.getGroupbuys().get(0).getDetail()); 
					}
					if (poiDetail.getDiscounts() != null && poiDetail.getDiscounts().size()>0) { 
						sb.append("\n优惠："+poiDetail.getDiscounts().get(0).getDetail()); 
					}
				}else{
					sb = new StringBuffer("地址："+poiDetail.getSnippet()+"\n电话："+poiDetail.getTel()+"\n类型："+poiDetail.getTypeDes());
				}
				
				// Without a deep type, only the toast appears and the assembled text is not shown.
				if(poiDetail.getDeepType() != null){
					sb = getDeepInfo(poiDetail, sb);
					ConfirmDialog dialog = new ConfirmDialog(this);
					dialog.setContentText(sb.toString(), "确认").show();
				}else{
					UIHelper.toast(this, "此Poi点没有深度信息");
				}
				
			} else {
				UIHelper.toast(this, R.string.no_result);
			}
		} else if (resultCode == 27) {
			UIHelper.toast(this, R.string.error_network);
		} else if (resultCode == 32) {
			UIHelper.toast(this, R.string.error_key);
		}
	}
	
	/**
	 * 为PoiDetail 加入深度信息
	 * @param poiDetail
	 * @param sbuBuffer
	 */
	private StringBuffer getDeepInfo(PoiItemDetail poiDetail,StringBuffer sbuBuffer) {
		// Appends to the buffer it was given and returns that same buffer. Types other than the
		// four cases, or a missing sub-object, leave it unchanged.
		switch (poiDetail.getDeepType()) {
		case DINING:// 餐饮
			
			if(poiDetail.getDining() != null){
				Dining dining = poiDetail.getDining();
				sbuBuffer.append("\n菜系："+dining.getTag()+"\n特色："+dining.getRecommend()+"\n来源："+dining.getDeepsrc());
			}
			break;
		case HOTEL : // 酒店
				
				if(poiDetail.getHotel() != null){
					Hotel hotel = poiDetail.getHotel();
					
					sbuBuffer.append("\n价位："+hotel.getLowestPrice()+"\n卫生："+hotel.getHealthRating()+"\n来源："+hotel.getDeepsrc());
				}
				break;
		case CINEMA: // 影院
				if(poiDetail.getCinema() != null){
					Cinema cinema = poiDetail.getCinema();
					
					sbuBuffer.append("\n停车："+cinema.getParking()+"\n简介："+cinema.getIntro()+"\n来源："+cinema.getDeepsrc());
				}
				break;
		case SCENIC: // 景点
				if(poiDetail.getScenic() != null){
					Scenic scenic = poiDetail.getScenic();
					sbuBuffer.append("\n价钱："+scenic.getPrice()+"\n推荐："+scenic.getRecommend()+"\n来源："+scenic.getDeepsrc());
				}
				break;
		}
		return sbuBuffer;
	}

	/**
	 * On success, code 0 with a matching query replaces the whole list with this page.
	 */
	@Override
	public void onPoiSearched(PoiResult result, int resultCode) {
		// The spinner is hidden and a pull ended for every reply, including errors and replies to
		// a query that is no longer current.
		progressBar.setVisibility(View.INVISIBLE);
		mListView.onRefreshComplete();
		if (resultCode == 0) {

			if (result != null && result.getQuery() != null) {
				if (result.getQuery().equals(query)) {
					poiItems.clear();
					poiItems.addAll(result.getPois());
					adapter.notifyDataSetChanged();
					// An empty page hides the map button and shows the no-data tip. It leaves the
					// pull mode and the page index unchanged.
					if(poiItems.size() == 0)
					{
						noDataTip.setVisibility(View.VISIBLE);
						mapBtn.setVisibility(View.INVISIBLE);
					}else{
						noDataTip.setVisibility(View.GONE);
						mapBtn.setVisibility(View.VISIBLE);
						// The page index is taken from the query that was answered, so a pull that
						// fails or returns nothing leaves currentIndex where it was.
						currentIndex = query.getPageNum();
						mListView.getRefreshableView().setSelection(0);// 设置listview滑动到顶端
						// Pull directions follow the page position: with 3 pages, index 0 allows
						// pull-up only, index 1 both, index 2 pull-down only; a single page
						// disables pulling.
						if ((result.getPageCount() - 1) == currentIndex && currentIndex == 0) {
							mListView.setMode(Mode.DISABLED);
						} else {
							if ((result.getPageCount() - 1) == currentIndex) {
								mListView.setMode(Mode.PULL_FROM_START);
							} else if(currentIndex == 0){
								mListView.setMode(Mode.PULL_FROM_END);
							} else {
								mListView.setMode(Mode.BOTH);
							}

						}
					}
				}
			} else {
				UIHelper.toast(this, R.string.no_result);
			}
		}else if(resultCode == 27){
			UIHelper.toast(this, R.string.error_network);
		}
		else if(resultCode == 32){
			UIHelper.toast(this, R.string.error_key);
		}
	}
	
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Every keystroke, deletions included, sends a tip request for the trimmed text in myCity.
		String newText = s.toString().trim();
		Inputtips inputTips = new Inputtips(PoiSearchActivity.this,
				new InputtipsListener() {

					@Override
					public void onGetInputtips(List<Tip> tipList, int rCode) {
						// Each successful reply replaces the suggestion adapter and the item
						// listener; picking a suggestion puts it in the field and then searches
						// with it.
						if (rCode == 0) {// 正确返回
							List<String> listString = new ArrayList<String>();
							for (int i = 0; i < tipList.size(); i++) {
								listString.add(tipList.get(i).getName());
							}
							ArrayAdapter<String> aAdapter = new ArrayAdapter<String>(
									getApplicationContext(),
									R.layout.item_auto_complete, listString);
							searchText.setAdapter(aAdapter);
							searchText
									.setOnItemClickListener(new OnItemClickListener() {

										@Override
										public void onItemClick(
												AdapterView<?> parent,
												View view, int position, long id) {

											searchButtonProcess();
										}
									});
							aAdapter.notifyDataSetChanged();
						}
					}

				});
		try {
			inputTips.requestInputtips(newText, myCity);// 第一个参数表示提示关键字，第二个参数默认代表全国，也可以为城市区号
		} catch (AMapException e) {
			e.printStackTrace();
		}
	}

	public void afterTextChanged(Editable s) {
	}
	
	// Poi结果列表适配器
	private class MyListAdapter extends BaseAdapter {
		/**
		 * A reference to the activity's poiItems, so notifyDataSetChanged after onPoiSearched
		 * refills it shows the new page.
		 */
		private List<PoiItem> poiItems;

		public MyListAdapter(List<PoiItem> poiItems) {
			this.poiItems = poiItems;
		}

		@Override
		public int getCount() {
			return poiItems.size();
		}

		@Override
		public Object getItem(int position) {
			return poiItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, and the hasDetail text is always left empty.
			View view = View.inflate(PoiSearchActivity.this,R.layout.item_poi_info,null);
			TextView name = (TextView) view.findViewById(R.id.name);
			TextView address = (TextView) view.findViewById(R.id.address);
			TextView hasDetail = (TextView) view.findViewById(R.id.hasDetail); // 是否有团购、优惠信息显示


			name.setText(poiItems.get(position).getTitle());
			address.setText(poiItems.get(position).getSnippet());
			hasDetail.setText("");

			return view;
		}
	
	}
}
