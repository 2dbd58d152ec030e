/*
 * Shows a live location-sharing map for one chat or group chat. The activity registers a receiver
 * for local broadcasts and starts LocationService with the chat id, then reacts to the positions
 * it gets back by drawing markers and asking RouteSearch for a route from the user to the friend
 * or to an agreed meeting point. A meeting point is proposed by long-pressing the map, which
 * reverse-geocodes the spot and shows an invite window. The proposal, and its confirm or cancel
 * answer, go out as chat messages through getXmpp(), and incoming ones arrive as broadcasts that
 * change hasTempInterstPoint, sentPoint and interestPoint. Route results are drawn with the nested
 * overlay subclasses, listed step by step in a slide-in panel, and can be handed to
 * NaviController; the agreed point and the last own position are saved to preferences on pause and
 * read back on resume and map setup.
 */
package com.valtaza.comehere.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.overlay.BusRouteOverlay;
import com.amap.api.maps.overlay.DrivingRouteOverlay;
import com.amap.api.maps.overlay.RouteOverlay;
import com.amap.api.maps.overlay.WalkRouteOverlay;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.BusStep;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.amap.api.services.route.WalkStep;
import com.valtaza.comehere.R;
import com.valtaza.comehere.adapter.RouteInfoListAdapter;
import com.valtaza.comehere.adapter.SharedAvatarAdapter;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.bean.ChatMsg;
import com.valtaza.comehere.bean.ChatroomMember;
import com.valtaza.comehere.bean.User;
import com.valtaza.comehere.bean.chatmsg.CoordinateChatMsg;
import com.valtaza.comehere.bean.chatmsg.NotificationChatMsg;
import com.valtaza.comehere.bean.chatmsg.TextChatMsg;
import com.valtaza.comehere.dialog.BaseDialog;
import com.valtaza.comehere.dialog.ConfirmDialog;
import com.valtaza.comehere.cache.ImgCache;
import com.valtaza.comehere.navi.NaviController;
import com.valtaza.comehere.navi.TTSController;
import com.valtaza.comehere.services.LocationService;
import com.valtaza.comehere.util.AMapUtil;
import com.valtaza.comehere.util.BitmapUtil;
import com.valtaza.comehere.util.EmojiUtil;
import com.valtaza.comehere.util.PreferenceUtils;
import com.valtaza.comehere.rest.RestImpl;
import com.valtaza.comehere.util.UIHelper;
import com.valtaza.comehere.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapActivity extends BaseActivity implements OnClickListener, OnItemClickListener {
	private static final String TAG = "MapActivity";
	
	// 规划路线的点标志
	private ROUTE_TYPE routeType = ROUTE_TYPE.DRIVE;
	/**
	 * Index of the chosen travel mode, kept beside routeType: 0 transit, 1 drive, 2 walk, as set
	 * in searchButtonProcess. setCurrentScroll and showMenus read it to pick icons and to hide the
	 * current mode's button, and naviClickListener chooses walking navigation only for 2.
	 */
	private int selection = 1;
	
	private Button backBtn;
	private Button searchPoiBtn;
	private Button confirmPointBtn;
	private ImageView requestLocBtn = null;
	private ImageView naviBtn = null;
	private ImageView overBtn;
	private ImageView currentBtn;
	private ImageView transitBtn;
	private ImageView driveBtn;
	private ImageView walkBtn;
	private ImageView showRouteInfoBtn;
	private Button agreeBtn;
	private Button refuseBtn;
	private GridView sharedView;
	private View pointInfoView;
	private View answerView;
	private TextView pointInfoText;
	private ListView routeInfoListView;
	/**
	 * avatars and avatarUids are parallel lists: entry i of one belongs to entry i of the other,
	 * which is how onItemClick maps a tapped avatar back to a uid. Every add and remove below
	 * changes both lists and then notifies adapter.
	 */
	private List<Bitmap> avatars;
	private List<String> avatarUids;
	private SharedAvatarAdapter adapter;
	/**
	 * Group-chat markers keyed by member uid. In group chats setSelfMarker also stores the own
	 * marker here under self.getUname().
	 */
	private Map<String, Marker> multiOverlayMap;
	private List<Marker> multiOverlays;

	MapView mapView = null;
	AMap aMap = null;
	double startLat = 30.442177;
	double startLon = 113.278426;
	private String myCity = null; // 当前城市
	private RouteOverlay routeOverlay = null;
	private int searchType = -1;
	private GeocodeSearch geocodeSearch = null; // 逆地理编码
	private RouteSearch routeSearch = null; // 路线搜索
	private WalkRouteResult walkRouteRes = null;
	private DriveRouteResult driveRouteRes = null;
	private BusRouteResult busRouteRes = null;

	private Marker marker = null; // 这里只有用来查看地址的一个窗口
	private Marker selfMarker = null;
	private Marker friendMarker = null;
	private View popupInfo = null;
	boolean isRequest = false; // 是否发送请求
	boolean isFirstLoc = true; // 是否首次定位

	/**
	 * Set true in onResume; while it is set, every successful reverse-geocode overwrites myCity
	 * and clears isRequest and isFirstLoc, including lookups made for a proposed point.
	 */
	private boolean isGetMyCity = false;
	boolean hasMyPoint = false;
	boolean hasFriendPoint = false;

	private BitmapDescriptor mCurrentMarker;
	private UiSettings mUiSettings;
	
	private User self;
	/**
	 * myLocation comes from locationAction broadcasts and friendLocation from pointAction in
	 * one-to-one chats. tempPoint is the last long-pressed spot, sentPoint is the proposal waiting
	 * for an answer (sent or received), and interestPoint is the agreed meeting point, which, once
	 * set, replaces the friend as the route target.
	 */
	private LatLonPoint myLocation; 
	private LatLonPoint friendLocation;
	private LatLonPoint interestPoint;
	private LatLonPoint sentPoint; 
	private LatLonPoint tempPoint;
	private boolean isOver = false;
	/**
	 * Turned on when a friend's position arrives or after an answer to a proposal; turned off when
	 * a proposal arrives or the friend ends sharing.
	 */
	private boolean sendPointEnable = false; // 是否允许发送聚会点
	private boolean isClickedMark = false;
	/**
	 * True while a received or restored proposal waits for this user's answer. It switches the
	 * info window to the agree/refuse layout, blocks new long-press proposals and stops map taps
	 * from hiding the marker.
	 */
	private boolean hasTempInterstPoint = false;
	private String chattingId; // 对方的uid或者群所在的会话框
	private int chatType; // 会话框类型
	private int pointType;
	/**
	 * One-shot flag: the next successful route result zooms the camera to fit the route and then
	 * clears it, so later position updates redraw the route without moving the camera. It is set
	 * again on a mode change with both positions known, or when a meeting point is agreed.
	 */
	private boolean showRouteZoom = true;
	private PreferenceUtils pref;
	private NaviController naviController;
	
	private Animation showAnim;
	private Animation hideAnim;
	private boolean isShowRouteInfo = false;
	/**
	 * True while the three travel-mode buttons are expanded under currentBtn.
	 */
	private boolean hasMenu = false;
	private BroadcastReceiver receiver;

	App app;

	/**
	 * Only switches the travel mode; the new routeType takes effect at the next route() call,
	 * which the next position broadcast triggers. The navigation button appears once the own
	 * position and the friend's position are known, or the own position in any group chat.
	 */
	OnClickListener routeClickListener = new OnClickListener() {
		public void onClick(View v) {
			searchButtonProcess(v);
			if(hasMyPoint && (hasFriendPoint || chatType == ChatMsg.ChatType.GROUPCHAT)) {
				naviBtn.setVisibility(View.VISIBLE);
				showRouteZoom = true;
			}
		}
	};
	OnClickListener requestClickListener = new OnClickListener() {
		public void onClick(View v) {
			requestLocClick();
		}
	};
	
	/**
	 * Needs the own position. The destination is the agreed point when there is one, otherwise the
	 * friend's position; with neither, the click does nothing. Walk gives walking navigation,
	 * while drive and transit both give driving navigation.
	 */
	OnClickListener naviClickListener = new OnClickListener() {
		public void onClick(View v) {
			if (myLocation != null) {
				int naviMethod;
				// 选择导航方式
				if (selection == 2) {
					naviMethod = NaviController.WALK_NAVI_METHOD;
				} else {
					naviMethod = NaviController.DRIVER_NAVI_METHOD;
				}
				NaviLatLng start = new NaviLatLng(myLocation.getLatitude(), myLocation.getLongitude());
				NaviLatLng end;
				if (interestPoint == null && friendLocation != null) {
					end = new NaviLatLng(friendLocation.getLatitude(), friendLocation.getLongitude());
				} else if (interestPoint != null) {
					end = new NaviLatLng(interestPoint.getLatitude(), interestPoint.getLongitude());
				} else {
					return;
				}
				naviController.calculateRoute(start, end, naviMethod);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while the map is open, so the shared position keeps updating on
		// screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		app = (App) getApplication();
		setContentView(R.layout.activity_map);
		self = getDB().getUser(App.getUid());
		pref = getPref();
		avatars = new ArrayList<Bitmap>();
		avatarUids = new ArrayList<String>();
		multiOverlayMap = new HashMap<String, Marker>();
		showAnim = AnimationUtils.loadAnimation(this, R.anim.map_route_info_show);
		hideAnim = AnimationUtils.loadAnimation(this, R.anim.map_route_info_hide);
		// Registered here and unregistered only in onDestroy, so broadcasts are still handled
		// while the activity is paused.
		receiver = new MapBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("pointAction");
		intentFilter.addAction("locationAction");
		intentFilter.addAction("comehereOverAction");
		intentFilter.addAction("interestPointAction");
		intentFilter.addAction("interestPointConfirmAction");
		intentFilter.addAction("interestPointCancelAction");
		intentFilter.addAction("unreadChatMsgAction");
		// From API 33 a receiver registered at runtime must state whether it is exported;
		// RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, intentFilter);
		}
		// initViews assigns mapView, so it has to run before mapView.onCreate and initMap.
		initViews();
		// The map view must get onCreate with the saved state before the map is used.
		mapView.onCreate(savedInstanceState); // 此方法必须重写
		initMap();
		initSearch(); // 导入搜索
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	/**
	 * The chat is read again from the current intent on every resume, and onNewIntent replaces
	 * that intent, so reopening the activity for another chat switches chattingId and chatType
	 * here. The intent must carry these extras, since getExtras() is used without a null check.
	 */
	@Override
	protected void onResume() {
		logMsg("onResume()");
		mapView.onResume(); // 此方法必须重写
		naviController.setAMapNaviListener();
		isGetMyCity = true;
		if (!Utils.isNetOK(this)) {
			UIHelper.toast(this, "没有可用网络");
		}
		Bundle bundle = getIntent().getExtras();
		chatType = bundle.getInt("chatType");
		pointType = bundle.getInt("pointType");
		chattingId = bundle.getString("chatId");
		// A saved agreed point for this chat comes first. Only when there is none does a
		// one-to-one chat look for a proposed point in the intent, which is then shown as a
		// pending proposal.
		if (pref.getInterestPoint(chattingId) != null) {
			interestPoint = AMapUtil.convertToLatLonPoint(pref.getInterestPoint(chattingId));
		}
		if (interestPoint == null && chatType == ChatMsg.ChatType.CHAT) {
			double[] point = bundle.getDoubleArray("point");
			if (point != null) {
				// With isFirstLoc false, the geocode callback writes the address into the answer
				// window, and the first location fix does not move the camera away from the
				// proposal.
				isFirstLoc = false;
				sentPoint = new LatLonPoint(point[0], point[1]);
				hasTempInterstPoint = true;
				setMarker(AMapUtil.convertToLatLng(sentPoint));
				setupTempPoint(sentPoint);
			}
		}
		// Marks this chat as open; onPause resets it to null and -1, and unreadChatMsgAction shows
		// toasts only while it is set.
		App.setChattingId(chattingId);
		App.setChatType(chatType);
		startLocService();
		// Runs on every resume, so a one-to-one chat's own-location icon is rebuilt from the
		// current avatar each time.
		initOverlay();
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		mapView = (MapView) findViewById(R.id.bmapsView);
		requestLocBtn = (ImageView) findViewById(R.id.btn_loc);
		naviBtn = (ImageView) findViewById(R.id.btn_navi);
		overBtn = (ImageView) findViewById(R.id.btn_over);
		backBtn = (Button) findViewById(R.id.btn_back);
		pointInfoView = findViewById(R.id.view_point_info);
		searchPoiBtn = (Button) findViewById(R.id.btn_search_poi);
		confirmPointBtn = (Button) findViewById(R.id.btn_confirm_point);
		answerView = findViewById(R.id.view_answer);
		agreeBtn = (Button) findViewById(R.id.btn_agree);
		refuseBtn = (Button) findViewById(R.id.btn_refuse);
		sharedView = (GridView) findViewById(R.id.sharedView);
		routeInfoListView = (ListView) findViewById(R.id.listView);
		showRouteInfoBtn = (ImageView) findViewById(R.id.btn_show_route_info);
		driveBtn = (ImageView) findViewById(R.id.btn_drive);
		transitBtn = (ImageView) findViewById(R.id.btn_transit);
		walkBtn = (ImageView) findViewById(R.id.btn_walk);
		currentBtn= (ImageView) findViewById(R.id.btn_current);
		
		// Route panel, its toggle and both point panels start hidden; showRouteInfo reveals the
		// toggle once a route exists.
		findViewById(R.id.layout_route_info).setVisibility(View.GONE);
		showRouteInfoBtn.setVisibility(View.GONE);
		pointInfoView.setVisibility(View.GONE);
		answerView.setVisibility(View.GONE);

		showRouteInfoBtn.setOnClickListener(this);
		overBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		// INVISIBLE rather than GONE keeps the button's space in the layout; route() and
		// routeClickListener make it visible.
		naviBtn.setVisibility(View.INVISIBLE);
		naviBtn.setOnClickListener(naviClickListener);
		searchPoiBtn.setOnClickListener(this);
		confirmPointBtn.setOnClickListener(this);
		agreeBtn.setOnClickListener(this);
		refuseBtn.setOnClickListener(this);
		driveBtn.setOnClickListener(routeClickListener);
		transitBtn.setOnClickListener(routeClickListener);
		walkBtn.setOnClickListener(routeClickListener);
		currentBtn.setOnClickListener(this);
		// Shows the drive icon, because selection starts at 1, and leaves the mode menu collapsed.
		setCurrentScroll(selection);
		requestLocBtn.setOnClickListener(requestClickListener);
		adapter = new SharedAvatarAdapter(this, avatars);
		sharedView.setAdapter(adapter);
		sharedView.setOnItemClickListener(this);
	}
	
	/**
	 * 初始化地图
	 */
	private void initMap() {
		// The map object and UI settings are fetched only once; the map type and location layer
		// are set on every call.
		if(aMap == null) {
			aMap = mapView.getMap();
			mUiSettings = aMap.getUiSettings();
			// A bottom-centre logo and hidden zoom controls leave room for the app's own buttons.
			mUiSettings.setLogoPosition(AMapOptions.LOGO_POSITION_BOTTOM_CENTER);
			mUiSettings.setZoomControlsEnabled(false);
		}
		aMap.setMapType(AMap.MAP_TYPE_NORMAL);
		aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
		aMap.setMyLocationEnabled(true);
		// Starts the camera at the last saved own position at zoom 18 instead of the map's default
		// view.
		if (pref.getSelfLocation() != null) {
			CameraUpdate u = CameraUpdateFactory.newLatLngZoom(pref.getSelfLocation(), 18);
			aMap.animateCamera(u);
		}
		// onResume and onPause attach and detach this controller's listener, so it has to exist
		// before the first onResume.
		naviController =  new NaviController(this);
		naviController.init();
		setAMapListener();
		
	}
	
	/**
	 * Collapses the mode menu by putting the chosen mode's icon on currentBtn and hiding all three
	 * mode buttons. A selection outside 0 to 2 leaves the icon as it was.
	 */
	private void setCurrentScroll(int selection) {
		switch (selection) {
		case 0:
			currentBtn.setImageResource(R.drawable.map_top_transit_selected_icon);
			break;
		case 1:
			currentBtn.setImageResource(R.drawable.map_top_drive_selected_icon);
			break;
		case 2:
			currentBtn.setImageResource(R.drawable.map_top_walk_selected_icon);
			break;
		default:
			break;
		}
		transitBtn.setVisibility(View.GONE);
		driveBtn.setVisibility(View.GONE);
		walkBtn.setVisibility(View.GONE);
		hasMenu = false;
	}
	
	/**
	 * Expands the menu with the two modes other than the current one; for example, selection 1
	 * shows transit and walk.
	 */
	private void showMenus(int selection) {
		transitBtn.setVisibility(selection == 0 ? View.GONE : View.VISIBLE);
		driveBtn.setVisibility(selection == 1 ? View.GONE : View.VISIBLE);
		walkBtn.setVisibility(selection == 2 ? View.GONE : View.VISIBLE);
		hasMenu = true;
	}

	/**
	 * startAction 0 here and 1 in the end-sharing dialog are the only values this activity puts
	 * under that key, each sent with chatId and chatType.
	 */
	private void startLocService() {
		Intent intent = new Intent(MapActivity.this, LocationService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("startAction", 0);
		bundle.putString("chatId", chattingId);
		bundle.putInt("chatType", chatType);
		intent.putExtras(bundle);
		startService(intent);
	}
	
	private void setAMapListener() {
		/**
		 * 监听地图点击
		 */
		aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
			// A tap leaves the map as it is while a proposal is pending, apart from collapsing the
			// mode menu.
			@Override
			public void onMapClick(LatLng point) {
				// While an invitation waits for an answer, a tap on the map must not hide its
				// marker. Otherwise a tap hides the marker but keeps a sent point for the answer.
				if (!hasTempInterstPoint) {
					if (marker != null)
						marker.setVisible(false);
					if (selfMarker != null)
						selfMarker.hideInfoWindow();
					if (friendMarker != null)
						friendMarker.hideInfoWindow();
				}
				// A tap anywhere on the map also collapses an open mode menu.
				if (hasMenu)
					setCurrentScroll(selection);
			}
		});

		/**
		 * 监听地图长按
		 */
		aMap.setOnMapLongClickListener(new AMap.OnMapLongClickListener() {
			// A proposal needs myCity, which a successful reverse-geocode sets, so long presses
			// before then only show a toast. While a received proposal waits for an answer, new
			// ones are refused.
			@Override
			public void onMapLongClick(LatLng point) {
				if (myCity == null) {
					UIHelper.toast(MapActivity.this, "正在确认你的位置，请重新尝试");
					return;
				}
				if (!hasTempInterstPoint) {
					tempPoint = AMapUtil.convertToLatLonPoint(point);
					setMarker(AMapUtil.convertToLatLng(tempPoint));
					setupTempPoint(tempPoint);
				} else {
					UIHelper.toast(MapActivity.this, "请先回应");
				}
			}
		});

		/**
		 * 监听标记窗口点击
		 */
		aMap.setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener() {
			// Clicks on an info window are ignored; the buttons inside the window handle the
			// actions.
			@Override
			public void onInfoWindowClick(Marker marker) {
			}
		});

		/**
		 * 监听标记窗口
		 */
		aMap.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {
			// Returning null makes the SDK fall back to getInfoContents inside its default frame.
			// The answer layout therefore replaces the whole window only while a proposal is
			// pending; otherwise the invite layout is used.
			@Override
			public View getInfoWindow(Marker marker) {
				View view = null;
				if (hasTempInterstPoint) {
					view = getLayoutInflater().inflate(R.layout.custom_invite_answer_window, null);
					renderAnswer(marker, view);
				}
				return view;
			}

			@Override
			public View getInfoContents(Marker marker) {
				View view = getLayoutInflater().inflate(R.layout.custom_invite_window, null);
				renderInvite(marker, view);
				return view;
			}
		});
	}

	/**
	 * 处理标记窗口数据显示和事件处理
	 * 
	 * @param marker
	 *            标记
	 * @param view
	 *            标记窗口视图
	 */
	protected void renderAnswer(Marker marker, View view) {
		// pointInfoText is pointed at the newest window's address field, so the asynchronous
		// reverse-geocode result lands in whichever window is showing.
		pointInfoText = (TextView) view.findViewById(R.id.txt_address);
		Button agree = (Button) view.findViewById(R.id.btn_agree);
		Button refuse = (Button) view.findViewById(R.id.btn_refuse);
		agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Agreeing turns the pending point into the meeting point, hides the marker and
				// allows new proposals; the next route() then targets interestPoint and zooms to
				// it. Only one-to-one chats send a confirmation, and a send failure is only
				// printed, so local state changes either way.
				interestPoint = sentPoint;
				hasTempInterstPoint = false;
				clearTempPoint();
				sendPointEnable = true;
				showRouteZoom = true;
				if (chatType == ChatMsg.ChatType.CHAT) {
					try {
						ChatMsg chatMsg = createChatMsg();
						chatMsg.setBodyType(ChatMsg.BodyType.INTEREST_POINT_CONFIRM);
						chatMsg.setChatType(chatType);
						getXmpp().sendChatMsg(chatMsg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		refuse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refusing drops the pending point without changing interestPoint; a one-to-one
				// chat reports the cancel, and a send failure is only printed.
				hasTempInterstPoint = false;
				clearTempPoint();
				sendPointEnable = true;
				if (chatType == ChatMsg.ChatType.CHAT) {
					try {
						ChatMsg chatMsg = createChatMsg();
						chatMsg.setBodyType(ChatMsg.BodyType.INTEREST_POINT_CANCEL);
						chatMsg.setChatType(chatType);
						getXmpp().sendChatMsg(chatMsg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * 处理标记窗口数据显示和事件处理
	 * 
	 * @param marker
	 *            标记
	 * @param view
	 *            标记窗口视图
	 */
	protected void renderInvite(Marker marker, View view) {
		// After confirmInterestPoint, a group chat adopts sentPoint as the meeting point at once;
		// a one-to-one chat keeps it pending until interestPointConfirmAction arrives.
		pointInfoText = (TextView) view.findViewById(R.id.txt_address);
		Button invite = (Button) view.findViewById(R.id.btn_invite);
		invite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmInterestPoint();
				if (chatType == ChatMsg.ChatType.GROUPCHAT) {
					interestPoint = sentPoint;
					hasTempInterstPoint = false;
					clearTempPoint();
					sendPointEnable = true;
					showRouteZoom = true;
				}
			}
		});
	}

	private void initOverlay() {
		if (chatType == ChatMsg.ChatType.CHAT) {
			// One-to-one chats replace the SDK's own-location dot with the user's avatar marker,
			// anchored at its bottom centre.
			mCurrentMarker = BitmapDescriptorFactory.fromBitmap(getMarkerBitmap(App.getUid()));
			aMap.setMyLocationStyle(new MyLocationStyle().anchor(0.5f, 1.0f).myLocationIcon(mCurrentMarker));
		}
		multiOverlays = new ArrayList<Marker>();
	}

	/**
	 * 发起路线规划搜索
	 * 
	 * @param toPoint
	 */
	private void route(LatLonPoint toPoint) {
		// Does nothing until myCity is known, since the bus query uses it as its city. Each call
		// starts a new asynchronous search, whose result arrives in the listener set up in
		// initSearch, so every position update redraws the route.
		if (myCity != null) {
			RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(myLocation, toPoint);
			naviBtn.setVisibility(View.VISIBLE);
			switch (routeType) {
			case BUS:
				RouteSearch.BusRouteQuery busQuery = new RouteSearch.BusRouteQuery(fromAndTo,
						RouteSearch.BusDefault, myCity, 0);// 第一个参数表示路径规划的起点和终点，第二个参数表示公交查询模式，第三个参数表示公交查询城市，第四个参数表示是否计算夜班车，0表示不计算
				routeSearch.calculateBusRouteAsyn(busQuery);// 异步路径规划公交模式查询
				break;
			case DRIVE:
				RouteSearch.DriveRouteQuery driveQuery = new RouteSearch.DriveRouteQuery(fromAndTo, RouteSearch.DrivingDefault, null,
						null, "");// 第一个参数表示路径规划的起点和终点，第二个参数表示驾车模式，第三个参数表示途经点，第四个参数表示避让区域，第五个参数表示避让道路
				routeSearch.calculateDriveRouteAsyn(driveQuery);// 异步路径规划驾车模式查询
				break;
			case WALK:
				RouteSearch.WalkRouteQuery walkQuery = new RouteSearch.WalkRouteQuery(fromAndTo, RouteSearch.WalkDefault);
				routeSearch.calculateWalkRouteAsyn(walkQuery);// 异步路径规划步行模式查询
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
			
		case R.id.btn_current:
			// currentBtn toggles between the collapsed and expanded mode menu.
			if(hasMenu)
				setCurrentScroll(selection);
			else 
				showMenus(selection);
			break;
		
		case R.id.btn_over:
			ConfirmDialog dialog = new ConfirmDialog(this);
			dialog.setContentText("确认将结束与好友的位置共享", "确认", "取消");
			dialog.setOnDialogItemClick(new BaseDialog.OnDialogItemClick() {
				@Override
				public void onDialogItemClick(Dialog targetDialog, int id) {
					switch (id) {
					case R.id.btnConfirm:
						// Clearing the point before finish keeps onPause from saving it again for
						// this chat.
						interestPoint = null;
						Intent intent = new Intent(MapActivity.this, LocationService.class);
						Bundle bundle = new Bundle();
						// startAction 1 with the same chat extras as startLocService; RESULT_OK
						// then tells the caller that sharing was ended.
						bundle.putInt("startAction", 1);
						bundle.putString("chatId", chattingId);
						bundle.putInt("chatType", chatType);
						intent.putExtras(bundle);
						startService(intent);
						setResult(RESULT_OK);
						finish();
						break;

					default:
						break;
					}
				}
			});
			dialog.show();
			break;
		// The panel slides in here and slides out through MyThread and hideHandler when a step is
		// tapped.
		case R.id.btn_show_route_info:
			routeInfoListView.setVisibility(View.VISIBLE);
			findViewById(R.id.layout_route_info).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_route_info).startAnimation(showAnim);
			showRouteInfoBtn.setVisibility(View.INVISIBLE);
			isShowRouteInfo = true;
			break;
		case R.id.btn_search_poi:
			Intent intent = new Intent(this, PoiSearchActivity.class);
			double[] point = new double[2];
			// Uses the last long-pressed spot, so tempPoint must already be set by a long press.
			point[0] = tempPoint.getLatitude();
			point[1] = tempPoint.getLongitude();
			Bundle bundle = new Bundle();
			bundle.putDoubleArray("point", point);
			bundle.putInt("chatType", chatType);
			bundle.putString("chatId", chattingId);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void confirmInterestPoint() {
		// Proposals are blocked until sendPointEnable is on. If the coordinate send throws, the
		// method stops; if only the notification send fails, the notification is still stored,
		// with status FAIL.
		if (!sendPointEnable) {
			UIHelper.toast(this, "暂无好友参与位置共享");
			return;
		}
		try {
			// sentPoint records what was proposed; renderInvite adopts it in group chats, and
			// interestPointConfirmAction adopts it in one-to-one chats.
			sentPoint = tempPoint;
			CoordinateChatMsg coorMsg = (CoordinateChatMsg) createChatMsg(ChatMsg.BodyType.INTEREST_POINT);
			coorMsg.setChatType(chatType);
			coorMsg.setLat(sentPoint.getLatitude());
			coorMsg.setLng(sentPoint.getLongitude());
			getXmpp().sendChatMsg(coorMsg);
			UIHelper.toast(this, "聚会点已发送，等待好友回应");
		} catch (Exception e) {
			e.printStackTrace();
			UIHelper.toast(this, "聚会点发送失败");
			return;
		}
		String content = null;
		// The sender name comes from the room member table in group chats and from the own user
		// record in one-to-one chats.
		if (chatType == ChatMsg.ChatType.GROUPCHAT) {
			content = getDB().getRoomMember(chattingId, App.getUid()).getNick();
		} else if (chatType == ChatMsg.ChatType.CHAT) {
			content = self.getNick();
		}
		content += " 发来聚会点";
		NotificationChatMsg notifchatMsg = (NotificationChatMsg) createChatMsg(ChatMsg.BodyType.NOTIFICATION);
		notifchatMsg.setContent(content);
		notifchatMsg.setChatType(chatType);
		try {
			getXmpp().sendChatMsg(notifchatMsg);
		} catch (Exception e) {
			notifchatMsg.setStatus(ChatMsg.Status.FAIL);
		}
		getDB().addChatMsg(notifchatMsg);
		getDB().setChatMsgAsRead(self.getUname());
	}

	/**
	 * 初始化临时点
	 */
	private void setupTempPoint(LatLonPoint point) {
		// 移动地图中心点到触摸点
		CameraUpdate u = CameraUpdateFactory.newLatLngZoom(AMapUtil.convertToLatLng(point), 18);
		// Centres the map on the point at zoom 18 before the address lookup runs.
		aMap.animateCamera(u);

		if (pointInfoText != null)
			pointInfoText.setText("正在获取地址...");
		// Looks up the address within a radius of 200 around the point; the result comes back in
		// onRegeocodeSearched, which fills pointInfoText once isRequest and isFirstLoc are both
		// false.
		RegeocodeQuery query = new RegeocodeQuery(point, 200, GeocodeSearch.AMAP);
		geocodeSearch.getFromLocationAsyn(query);
	}

	/**
	 * 清除标记和聚会点
	 */
	private void clearTempPoint() {
		// Callers set hasTempInterstPoint themselves; this only hides the marker and drops the
		// pending point.
		if (marker != null)
			marker.setVisible(false);
		sentPoint = null;
	}

	/**
	 * 给聚会点设置标志
	 */
	private void setMarker(LatLng p) {
		// One marker is reused for every proposed point. showInfoWindow calls the
		// InfoWindowAdapter, which picks its layout from hasTempInterstPoint, so callers must set
		// that flag before calling this.
		if (marker != null) {
			marker.setPosition(p);
			marker.setVisible(true);
		} else {
			BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(R.drawable.map_marker);
			marker = aMap.addMarker(new MarkerOptions().title("聚会点").snippet("这是一个聚会点").anchor(0.5f, 1.0f).icon(bd).position(p));
		}
		marker.showInfoWindow();
	}

	/**
	 * 显示好友定位
	 */
	private void setFriendMarker(LatLng p) {
		// Created lazily with the friend's avatar and nickname; it is used only in one-to-one
		// chats with an agreed point.
		if (friendMarker != null) {
			friendMarker.setPosition(p);
			friendMarker.setVisible(true);
		} else {
			BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(getMarkerBitmap(chattingId));
			friendMarker = aMap.addMarker(new MarkerOptions().title(getDB().getUser(chattingId).getNick()).anchor(0.5f, 1.0f).icon(bd)
					.position(p).perspective(true));
		}
	}

	/**
	 * 显示自己定位
	 */
	private void setSelfMarker(LatLng p) {
		if (selfMarker != null) {
			selfMarker.setPosition(p);
			selfMarker.setVisible(true);
		} else {
			// The first own fix also adds the own avatar to the sharing grid, so it is added only
			// once.
			Bitmap bm = getAvatarBitmap(App.getUid());
			avatars.add(bm);
			avatarUids.add(App.getUid());
			adapter.notifyDataSetChanged();
			
			BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(getMarkerBitmap(App.getUid()));
			selfMarker = aMap.addMarker(new MarkerOptions().title(self.getNick()).anchor(0.5f, 1.0f).icon(bd).position(p)
					.perspective(true));
			// In group chats the own marker goes into multiOverlayMap, so tapping the own avatar
			// can find its position.
			if (chatType == ChatMsg.ChatType.GROUPCHAT) {
				multiOverlayMap.put(self.getUname(), selfMarker);
			}
		}
	}

	private void addMultiOverlay(LatLng p, String uidFrom) {
		// A group member's first position adds the avatar and a marker; members missing from the
		// room table get a placeholder nickname.
		Bitmap bm = getAvatarBitmap(uidFrom);
		avatars.add(bm);
		avatarUids.add(uidFrom);
		adapter.notifyDataSetChanged();
		
		BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(getMarkerBitmap(uidFrom));
		ChatroomMember member = getDB().getRoomMember(chattingId, uidFrom);
		String nick = member == null ? "陌生人" : member.getNick();
		Marker marker = aMap.addMarker(new MarkerOptions().title(nick).anchor(0.5f, 1.0f).icon(bd).position(p));
		multiOverlayMap.put(uidFrom, marker);
	}

	private void updateMultiOverlay(LatLng p, String uidFrom) {
		// The caller checks that a marker exists for uidFrom before calling this.
		Marker marker = multiOverlayMap.get(uidFrom);
		marker.setPosition(p);
		multiOverlayMap.put(uidFrom, marker);
	}

	private void removeMultiOverlay(String uidFrom) {
		Marker marker = multiOverlayMap.get(uidFrom);
		if (marker != null) {
			marker.remove();
			multiOverlayMap.remove(uidFrom);
			
			// The avatar is removed by index before its uid is removed, so both lists stay
			// aligned.
			avatars.remove(avatarUids.indexOf(uidFrom));
			avatarUids.remove(uidFrom);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 初始化搜索
	 */
	private void initSearch() {
		geocodeSearch = new GeocodeSearch(this);
		routeSearch = new RouteSearch(this);

		geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
			@Override
			public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
				// Only code 0 uses the result; 27 and 32 each show their own error string, and any
				// other code shows nothing.
				if (rCode == 0) {
					if (result != null && result.getRegeocodeAddress() != null && result.getRegeocodeAddress().getFormatAddress() != null) {
						// The address is shown only for lookups that are not for the own position;
						// an empty address shows a fallback text instead.
						if (!isRequest && !isFirstLoc) { // 请求不是我的位置
							String strInfo = result.getRegeocodeAddress().getFormatAddress();
							if ("".equals(strInfo))
								strInfo = "无结果，怪我咯";
							if (pointInfoText != null)
								pointInfoText.setText(strInfo);
						}
						// This also clears isRequest and isFirstLoc, which ends the recentring
						// that setupLocation does on the first fix or on a request.
						if (isGetMyCity) {
							myCity = result.getRegeocodeAddress().getCity(); // 获取自己所在的城市
							isRequest = false;
							isFirstLoc = false;
						}
					} else {
						UIHelper.toast(MapActivity.this, R.string.no_result);
					}
				} else if (rCode == 27) {
					UIHelper.toast(MapActivity.this, R.string.error_network);
				} else if (rCode == 32) {
					UIHelper.toast(MapActivity.this, R.string.error_key);
				}
			}

			@Override
			public void onGeocodeSearched(GeocodeResult result, int rCode) {
			}
		});

		routeSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
			@Override
			public void onWalkRouteSearched(WalkRouteResult result, int rCode) {
				// The own marker is hidden because the overlay draws its own start marker with the
				// own avatar. The end marker is the friend's avatar when no meeting point exists,
				// otherwise the route end icon, and the previous overlay is removed so only one
				// route shows.
				if (rCode == 0) {
					if (result != null && result.getPaths() != null && result.getPaths().size() > 0) {
						walkRouteRes = result;
						if (selfMarker != null) // 隐藏自己的标记
							selfMarker.setVisible(false);
						if (routeOverlay != null)
							routeOverlay.removeFromMap();
						searchType = 2;
						Bitmap stMarkerBm = getMarkerBitmap(App.getUid());
						Bitmap endMarkerBm = null;
						if (interestPoint == null)
							endMarkerBm = getMarkerBitmap(chattingId);
						else
							endMarkerBm = getMarkerBitmap(R.drawable.map_route_end_icon);
						WalkRouteOverlay overlay = new MyWalkingRouteOverlay(MapActivity.this, aMap, result, stMarkerBm, endMarkerBm);
						routeOverlay = overlay;
						overlay.addToMap();
						showRouteInfo(ROUTE_TYPE.WALK);
						if (showRouteZoom) {
							overlay.zoomToSpan();
							showRouteZoom = false;
						}
					} else {
						UIHelper.toast(MapActivity.this, R.string.no_result);
					}
				} else if (rCode == 27) {
					UIHelper.toast(MapActivity.this, R.string.error_network);
				} else if (rCode == 32) {
					UIHelper.toast(MapActivity.this, R.string.error_key);
				}
			}

			@Override
			public void onDriveRouteSearched(DriveRouteResult result, int rCode) {
				// Handled the same way as the walking result, with the driving overlay and the
				// driving steps in the panel.
				if (rCode == 0) {
					if (result != null && result.getPaths() != null && result.getPaths().size() > 0) {
						driveRouteRes = result;
						if (selfMarker != null) // 隐藏自己的标记
							selfMarker.setVisible(false);
						if (routeOverlay != null)
							routeOverlay.removeFromMap();
						searchType = 1;
						Bitmap stMarkerBm = getMarkerBitmap(App.getUid());
						Bitmap endMarkerBm = null;
						if (interestPoint == null)
							endMarkerBm = getMarkerBitmap(chattingId);
						else
							endMarkerBm = getMarkerBitmap(R.drawable.map_route_end_icon);
						DrivingRouteOverlay overlay = new MyDrivingRouteOverlay(MapActivity.this, aMap, result, stMarkerBm, endMarkerBm);
						routeOverlay = overlay;
						overlay.addToMap();
						showRouteInfo(ROUTE_TYPE.DRIVE);
						if (showRouteZoom) {
							overlay.zoomToSpan();
							showRouteZoom = false;
						}
					} else {
						UIHelper.toast(MapActivity.this, R.string.no_result);
					}
				} else if (rCode == 27) {
					UIHelper.toast(MapActivity.this, R.string.error_network);
				} else if (rCode == 32) {
					UIHelper.toast(MapActivity.this, R.string.error_key);
				}
			}

			@Override
			public void onBusRouteSearched(BusRouteResult result, int rCode) {
				// Handled the same way as the walking result, with the bus overlay and the transit
				// steps in the panel.
				if (rCode == 0) {
					if (result != null && result.getPaths() != null && result.getPaths().size() > 0) {
						busRouteRes = result;
						if (selfMarker != null) // 隐藏自己的标记
							selfMarker.setVisible(false);
						if (routeOverlay != null)
							routeOverlay.removeFromMap();
						searchType = 2;
						Bitmap stMarkerBm = getMarkerBitmap(App.getUid());
						Bitmap endMarkerBm = null;
						if (interestPoint == null)
							endMarkerBm = getMarkerBitmap(chattingId);
						else
							endMarkerBm = getMarkerBitmap(R.drawable.map_route_end_icon);
						BusRouteOverlay overlay = new MyBusRouteOverlay(MapActivity.this, aMap, result, stMarkerBm, endMarkerBm);
						routeOverlay = overlay;
						overlay.addToMap();
						showRouteInfo(ROUTE_TYPE.BUS);
						if (showRouteZoom) {
							overlay.zoomToSpan();
							showRouteZoom = false;
						}
					} else {
						UIHelper.toast(MapActivity.this, R.string.no_result);
					}
				} else if (rCode == 27) {
					UIHelper.toast(MapActivity.this, R.string.error_network);
				} else if (rCode == 32) {
					UIHelper.toast(MapActivity.this, R.string.error_key);
				}
			}
		});
	}
	
	/**
	 * Lists the steps of the first path of the stored result; RouteInfoListAdapter gets them in
	 * the drive, bus or walk slot and null in the other two.
	 */
	private void showRouteInfo(ROUTE_TYPE type) {
		if (!isShowRouteInfo)
			showRouteInfoBtn.setVisibility(View.VISIBLE);
		RouteInfoListAdapter adapter = null;
		// type is the mode of the result just stored, which may differ from routeType when the
		// mode changed while a search of the old mode was running.
		switch (type) {
		case BUS:
			BusPath busPath = busRouteRes.getPaths().get(0);
			List<BusStep> busSteps = busPath.getSteps();
			adapter = new RouteInfoListAdapter(this, null, busSteps, null);
			break;
		case DRIVE:
			DrivePath drivePath = driveRouteRes.getPaths().get(0);
			List<DriveStep> driveSteps = drivePath.getSteps();
			adapter = new RouteInfoListAdapter(this, driveSteps, null, null);
			break;
			
		case WALK:
			WalkPath walkPath = walkRouteRes.getPaths().get(0);
			List<WalkStep> walkSteps = walkPath.getSteps();
			adapter = new RouteInfoListAdapter(this, null, null, walkSteps);
			break;
		
		default:
			break;
		}
		routeInfoListView.setAdapter(adapter);
		// Tapping any step hides the panel through MyThread.
		routeInfoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				new Thread(new MyThread()).start();
			}
		});
	}

	/**
	 * Posts 257 and then, 200 ms later, 258 to hideHandler, so the hide animation plays before the
	 * panel disappears.
	 */
	private class MyThread implements Runnable {
		@Override
		public void run() {
			// 先播放隐藏动画，200ms后再隐藏路线信息
			Message message = new Message();
			message.what = 257;
			hideHandler.sendMessage(message);
			try {
				Thread.sleep(200L);
			} catch (InterruptedException e) {
				// Restores the interrupt flag; the second message is still sent, so the panel
				// still hides.
				Thread.currentThread().interrupt();
			}
			Message message2 = new Message();
			message2.what = 258;
			hideHandler.sendMessage(message2);
		}
	}

	/**
	 * Created with the activity on the main thread, so messages from MyThread are handled on the
	 * UI thread. 257 starts the hide animation; 258 hides the panel, brings back its toggle and
	 * clears isShowRouteInfo.
	 */
	private Handler hideHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 257:
				findViewById(R.id.layout_route_info).startAnimation(hideAnim);
				break;
			case 258:
				showRouteInfoBtn.setVisibility(View.VISIBLE);
				findViewById(R.id.layout_route_info).setVisibility(View.GONE);
				routeInfoListView.setVisibility(View.GONE);
				isShowRouteInfo = false;
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 点击请求按钮
	 */
	public void requestLocClick() {
		// isRequest makes the next location fix recentre the camera and look up the city again;
		// the geocode callback or setupLocation clears it.
		isRequest = true;
		startLocService();
	}

	/**
	 * 路线规划
	 * 
	 * @param v
	 */
	void searchButtonProcess(View v) {
		// Maps the clicked button to a mode; any other view leaves the mode as it was but still
		// collapses the menu.
		if (driveBtn.equals(v)) {
			routeType = ROUTE_TYPE.DRIVE;
			selection = 1;
		} else if (transitBtn.equals(v)) {
			routeType = ROUTE_TYPE.BUS;
			selection = 0;
		} else if (walkBtn.equals(v)) {
			routeType = ROUTE_TYPE.WALK;
			selection = 2;
		}
		setCurrentScroll(selection);
	}

	/**
	 * 输出日志
	 * 
	 * @param string
	 */
	public void logMsg(String string) {
		Log.i(TAG, string);
	}

	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		// Tears down the navigation and speech singletons along with the map view.
		AMapNavi.getInstance(this).destroy();
		TTSController.getInstance(this).stopSpeaking();
		TTSController.getInstance(this).destroy();
		mapView = null;
		isOver = true;
		if (receiver != null)
			unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		logMsg("onPause()");
		mapView.onPause();
		// Saves the agreed point for this chat and the own position, then clears the open chat so
		// unreadChatMsgAction stops showing toasts.
		naviController.removeAMapNaviListener();
		if (interestPoint != null)
			pref.setInterestPoint(chattingId, AMapUtil.convertToLatLng(interestPoint));
		if (myLocation != null) {
			pref.setSelfLocation(AMapUtil.convertToLatLng(myLocation));
		}
		App.setChattingId(null);
		App.setChatType(-1);
		super.onPause();
	}
	
	/**
	 * myLocation already holds the new fix from the broadcast and must not be null. Only on the
	 * first fix or after a request does this place the own marker, centre the camera at zoom 18
	 * and look up the city; other fixes only set hasMyPoint.
	 */
	private void setupLocation() {
		LatLonPoint currentPoint = new LatLonPoint(myLocation.getLatitude(), myLocation.getLongitude());
		myLocation = currentPoint;
		hasMyPoint = true;
		if (isRequest || isFirstLoc) {
			setSelfMarker(AMapUtil.convertToLatLng(myLocation));

			// 移动地图中心点到当前位置
			CameraUpdate u = CameraUpdateFactory.newLatLngZoom(AMapUtil.convertToLatLng(currentPoint), 18);
			aMap.animateCamera(u);

			// 逆地址解析获取所在城市
			if (isGetMyCity) {
				RegeocodeQuery query = new RegeocodeQuery(myLocation, 200, GeocodeSearch.AMAP);
				geocodeSearch.getFromLocationAsyn(query);
			} else {
				// No geocode callback follows in this branch, so isRequest is cleared here.
				isRequest = false;
			}
		}
	}
	
	/**
	 * Builds the avatar URL from the user table in one-to-one chats or the room member table in
	 * group chats, fetches it through ImgCache, falls back to the default avatar drawable when
	 * nothing comes back, and rounds the corners.
	 */
	private Bitmap getAvatarBitmap(String uid) {
		Bitmap bitmap = null;
		User user;
		ChatroomMember roomMember;
		switch (chatType) {
		case ChatMsg.ChatType.CHAT:
			user = getDB().getUser(uid);
			if (user != null) {
				bitmap = ImgCache.INSTANCE.getBitmap(
						RestImpl.SERVER_ADRESS + "upload_serve/upload/" + user.getAvatar());
			}
			break;
		case ChatMsg.ChatType.GROUPCHAT:
			roomMember = getDB().getRoomMember(chattingId, uid);
			if (roomMember != null) {
				bitmap = ImgCache.INSTANCE.getBitmap(
						RestImpl.SERVER_ADRESS + "upload_serve/upload/" + roomMember.getAvatar());
			}
			break;
		default:
			break;
		}
		if (bitmap == null)
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_user_avatar);
		if (bitmap != null)
			bitmap = BitmapUtil.toRoundCorner(bitmap);
		return bitmap;
	}
	
	/**
	 * Inflates the marker layout, puts the avatar inside a frame and renders the view into a
	 * bitmap for use as a marker icon. The frame drawable is chosen by comparing uid with
	 * App.getUid().
	 */
	private Bitmap getMarkerBitmap(String uid) {
		Bitmap bitmap = getAvatarBitmap(uid);
		LayoutInflater inflater = LayoutInflater.from(this);  
        View layout = inflater.inflate(R.layout.custom_marker_view, null);  
        ImageView marker = (ImageView) layout.findViewById(R.id.marker); 
        ImageView frame = (ImageView) layout.findViewById(R.id.frame);
        if (uid == App.getUid())
			frame.setImageResource(R.drawable.map_avatar_frame);
        else
        	frame.setImageResource(R.drawable.map_avatar_frame2);
        marker.destroyDrawingCache();
        marker.setImageBitmap(bitmap);
		return BitmapUtil.getBitmapFromView(layout);
	}
	
	/**
	 * Decodes a drawable resource as is; it is used for the route end icon.
	 */
	private Bitmap getMarkerBitmap(int id) {
		return BitmapFactory.decodeResource(getResources(), id);
	}
	
	/**
	 * Toasts an incoming message: notifications show their content, text shows the sender's
	 * nickname with emoji replaced by a placeholder, and images and sounds show a label. Other
	 * body types show nothing.
	 */
	private void showMsgContent(ChatMsg chatMsg) {
		String nick = null;
		switch (chatMsg.getChatType()) {
		case ChatMsg.ChatType.CHAT:
			User user = getDB().getUser(chatMsg.getUname());
			nick = user == null ? "陌生人" : user.getNick();
			break;
		case ChatMsg.ChatType.GROUPCHAT:
			ChatroomMember member = getDB().getRoomMember(chatMsg.getCid(), 
					chatMsg.getUname());
			nick = member == null ? "陌生人" : member.getNick();
			break;
		default:
			break;
		}
		
		CharSequence contentText = null;
		switch (chatMsg.getBodyType()) {
		case ChatMsg.BodyType.NOTIFICATION:
			NotificationChatMsg notificationChatMsg = (NotificationChatMsg) chatMsg;
			contentText = notificationChatMsg.getContent();
			break;
		
		case ChatMsg.BodyType.TEXT:
			TextChatMsg textChatMsg = (TextChatMsg) chatMsg;
			contentText = nick 
					+ ":"
					+ EmojiUtil.replaceText(textChatMsg
							.getContent(), "[表情]");
			break;

		case ChatMsg.BodyType.IMAGE:
			contentText = nick + ":" 
					+ "[图片]";
			break;

		case ChatMsg.BodyType.SOUND:
			contentText = nick + ":" 
					+ "[声音]";
			break;

		default:
			break;
		}
		if (contentText != null) {
			UIHelper.toast(MapActivity.this, contentText.toString());
		}
	}

	/**
	 * 位置共享相关广播的接收器
	 */
	class MapBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// contains is case-sensitive, so interestPointAction, with a capital P, does not match
			// this branch.
			if ((intent.getAction().contains("pointAction"))) { // 收到好友位置信息
				CoordinateChatMsg chatMsg = (CoordinateChatMsg) intent.getSerializableExtra("chatMsg");
				LatLonPoint point = new LatLonPoint(chatMsg.getLat(), chatMsg.getLng());
				switch (chatMsg.getChatType()) {
				case ChatMsg.ChatType.CHAT:
					friendLocation = point;
					hasFriendPoint = true;
					// Without a meeting point the route goes to the friend, with the friend's
					// avatar at its end. With a meeting point only the friend's marker moves, and
					// own fixes route to the point.
					if (interestPoint == null)
						route(friendLocation);
					else
						setFriendMarker(AMapUtil.convertToLatLng(friendLocation));
					// Adds the friend's avatar to the grid only the first time.
					if (!avatarUids.contains(chattingId)) {
						Bitmap bm = getAvatarBitmap(chattingId);
						avatars.add(bm);
						avatarUids.add(chattingId);
						adapter.notifyDataSetChanged();
					}
					break;
				case ChatMsg.ChatType.GROUPCHAT:
					String uidFrom = chatMsg.getUname();
					if (multiOverlayMap.get(uidFrom) == null) {
						addMultiOverlay(AMapUtil.convertToLatLng(point), uidFrom);
					} else {
						updateMultiOverlay(AMapUtil.convertToLatLng(point), uidFrom);
					}
					break;

				default:
					break;
				}
				// Any friend position allows proposals again, unless one is waiting for this
				// user's answer.
				if (!hasTempInterstPoint && !sendPointEnable)
					sendPointEnable = true;
			} else if ((intent.getAction().contains("locationAction"))) {
				double[] point = intent.getExtras().getDoubleArray("point");
				myLocation = new LatLonPoint(point[0], point[1]);
				setupLocation();
				// Each own fix redraws the route to an agreed meeting point.
				if (interestPoint != null)
					route(interestPoint);
			} else if (intent.getAction().equals("comehereOverAction")) {
				// 好友结束位置共享
				switch (chatType) {
				case ChatMsg.ChatType.CHAT:
					// A one-to-one end clears the friend's state, removes the route and proposal
					// marker, shows the own marker again, turns off the SDK location layer and
					// drops the friend's avatar.
					hasFriendPoint = false;
					sendPointEnable = false;
					friendLocation = null;
					if (routeOverlay != null)
						routeOverlay.removeFromMap();
					if (marker != null)
						marker.setVisible(false);
					if (friendMarker != null)
						friendMarker.setVisible(false);
					if (selfMarker != null)
						selfMarker.setVisible(true);
					aMap.setMyLocationEnabled(false);
					
					int index = avatarUids.indexOf(chattingId);
					if(index > -1)
						avatars.remove(index);
					avatarUids.remove(chattingId);
					adapter.notifyDataSetChanged();
					break;
					
				case ChatMsg.ChatType.GROUPCHAT:
					ChatMsg cm = (ChatMsg) intent.getSerializableExtra("chatMsg");
					String uidFrom = cm.getUname();
					// In a group chat only the member who left is removed.
					removeMultiOverlay(uidFrom);
					break;

				default:
					break;
				}
			} else if (intent.getAction().equals("interestPointAction")) {
				// A received proposal blocks own proposals, replaces any pending one and opens the
				// answer window.
				sendPointEnable = false;
				clearTempPoint();
				CoordinateChatMsg chatMsg = (CoordinateChatMsg) intent.getSerializableExtra("chatMsg");
				sentPoint = new LatLonPoint(chatMsg.getLat(), chatMsg.getLng());
				hasTempInterstPoint = true;
				setMarker(AMapUtil.convertToLatLng(sentPoint));
				setupTempPoint(sentPoint);
			} else if (intent.getAction().equals("interestPointCancelAction")) {
				UIHelper.toast(MapActivity.this, "好友取消或拒绝了聚会点");
				hasTempInterstPoint = false;
				clearTempPoint();
			} else if (intent.getAction().equals("interestPointConfirmAction")) {
				// The friend agreed: the pending point becomes the meeting point, and the next
				// route zooms to fit it.
				interestPoint = sentPoint;
				hasTempInterstPoint = false;
				clearTempPoint();
				sendPointEnable = true;
				showRouteZoom = true;
			} else if (intent.getAction().equals("unreadChatMsgAction")) {
				// Messages are shown only while a chat is marked open, between onResume and
				// onPause.
				if(App.getChattingId() != null) {
					ChatMsg cm = (ChatMsg) intent.getSerializableExtra("chatMsg");
					if (cm != null) {
						Log.d(TAG,"消息来源：" + chatType + "   收到广播：" + cm.toString());
						showMsgContent(cm);
					}
				}
			}
		}
	}

	/**
	 * Maps the avatar's index to a uid through avatarUids. One-to-one chats centre on the own or
	 * friend position, and group chats use that member's marker, which has to exist.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The camera target for the tapped person; a pending point in sentPoint stays as it is.
		LatLonPoint target = null;
		switch (chatType) {
		case ChatMsg.ChatType.CHAT:
			String uid = avatarUids.get(position);
			if (uid.equals(App.getUid())) {
				target = myLocation;
			} else {
				target = friendLocation;
			}
			break;
		case ChatMsg.ChatType.GROUPCHAT:
			Marker marker = multiOverlayMap.get(avatarUids.get(position));
			target = new LatLonPoint(marker.getPosition().latitude, marker.getPosition().longitude);
			break;
		default:
			break;
		}
		CameraUpdate u = CameraUpdateFactory.newLatLngZoom(AMapUtil.convertToLatLng(target), 18);
		aMap.animateCamera(u);
	}

	private enum ROUTE_TYPE {
		BUS, DRIVE, WALK
	}
	
	/**
	 * Walking route overlay from the result's first path. A non-zero drawable id wins over a
	 * bitmap, and with neither the descriptor is null; this activity only uses the bitmap
	 * constructor.
	 */
	public class MyWalkingRouteOverlay extends WalkRouteOverlay {
		private int startRes;
		private int terminalRes;
		private Bitmap startBmp;
		private Bitmap terminalBmp;

		public MyWalkingRouteOverlay(Context context, AMap amap, WalkRouteResult res, int startRes, int terminalRes) {
			super(context, amap, res.getPaths().get(0), res.getStartPos(), res.getTargetPos());
			this.startRes = startRes;
			this.terminalRes = terminalRes;
		}

		public MyWalkingRouteOverlay(Context context, AMap amap, WalkRouteResult res, Bitmap startBmp, Bitmap terminalBmp) {
			super(context, amap, res.getPaths().get(0), res.getStartPos(), res.getTargetPos());
			this.startBmp = startBmp;
			this.terminalBmp = terminalBmp;
		}

		@Override
		public BitmapDescriptor getStartBitmapDescriptor() {
			BitmapDescriptor bd = null;
			if (startRes != 0)
				bd = BitmapDescriptorFactory.fromResource(startRes);
			else if (startBmp != null) {
				bd = BitmapDescriptorFactory.fromBitmap(startBmp);
			}
			return bd;
		}

		@Override
		public BitmapDescriptor getEndBitmapDescriptor() {
			BitmapDescriptor bd = null;
			if (terminalRes != 0)
				bd = BitmapDescriptorFactory.fromResource(terminalRes);
			else if (terminalBmp != null) {
				bd = BitmapDescriptorFactory.fromBitmap(terminalBmp);
			}
			return bd;
		}
	}

	/**
	 * Driving version of the same overlay, with the same precedence of drawable id over bitmap for
	 * its start and end markers.
	 */
	public class MyDrivingRouteOverlay extends DrivingRouteOverlay {
		private int startRes;
		private int terminalRes;
		private Bitmap startBmp;
		private Bitmap terminalBmp;

		public MyDrivingRouteOverlay(Context context, AMap amap, DriveRouteResult result, int startRes, int terminalRes) {
			super(context, amap, result.getPaths().get(0), result.getStartPos(), result.getTargetPos());
			this.startRes = startRes;
			this.terminalRes = terminalRes;
		}

		public MyDrivingRouteOverlay(Context context, AMap amap, DriveRouteResult result, Bitmap startBmp, Bitmap terminalBmp) {
			super(context, amap, result.getPaths().get(0), result.getStartPos(), result.getTargetPos());
			this.startBmp = startBmp;
			this.terminalBmp = terminalBmp;
		}

		@Override
		public BitmapDescriptor getStartBitmapDescriptor() {
			BitmapDescriptor bd = null;
			if (startRes != 0)
				bd = BitmapDescriptorFactory.fromResource(startRes);
			else if (startBmp != null) {
				bd = BitmapDescriptorFactory.fromBitmap(startBmp);
			}
			return bd;
		}

		@Override
		public BitmapDescriptor getEndBitmapDescriptor() {
			BitmapDescriptor bd = null;
			if (terminalRes != 0)
				bd = BitmapDescriptorFactory.fromResource(terminalRes);
			else if (terminalBmp != null) {
				bd = BitmapDescriptorFactory.fromBitmap(terminalBmp);
			}
			return bd;
		}
	}

	/**
	 * Bus version of the same overlay, with the same precedence of drawable id over bitmap for its
	 * start and end markers.
	 */
	public class MyBusRouteOverlay extends BusRouteOverlay {
		private int startRes;
		private int terminalRes;
		private Bitmap startBmp;
		private Bitmap terminalBmp;

		public MyBusRouteOverlay(Context context, AMap amap, BusRouteResult result, int startRes, int terminalRes) {
			super(context, amap, result.getPaths().get(0), result.getStartPos(), result.getTargetPos());
			this.startRes = startRes;
			this.terminalRes = terminalRes;
		}

		public MyBusRouteOverlay(Context context, AMap amap, BusRouteResult result, Bitmap startBmp, Bitmap terminalBmp) {
			super(context, amap, result.getPaths().get(0), result.getStartPos(), result.getTargetPos());
			this.startBmp = startBmp;
			this.terminalBmp = terminalBmp;
		}

		@Override
		public BitmapDescriptor getStartBitmapDescriptor() {
			BitmapDescriptor bd = null;
			if (startRes != 0)
				bd = BitmapDescriptorFactory.fromResource(startRes);
			else if (startBmp != null) {
				bd = BitmapDescriptorFactory.fromBitmap(startBmp);
			}
			return bd;
		}

		@Override
		public BitmapDescriptor getEndBitmapDescriptor() {
			BitmapDescriptor bd = null;
			if (terminalRes != 0)
				bd = BitmapDescriptorFactory.fromResource(terminalRes);
			else if (terminalBmp != null) {
				bd = BitmapDescriptorFactory.fromBitmap(terminalBmp);
			}
			return bd;
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// Every finish here plays the fade and slide-down exit transition.
		overridePendingTransition(R.anim.common_alpha_light, R.anim.common_bottom_out);
	}
}
