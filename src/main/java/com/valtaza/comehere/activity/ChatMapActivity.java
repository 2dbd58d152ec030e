/*
 * Runs a shared-location map for one chat or chatroom: it draws markers for the user and the other
 * participants, lets people propose and answer a meeting point, and searches and lists routes to
 * it. Most input arrives as broadcasts handled by MapBroadcastReceiver. Own fixes go through
 * setupLocation and route, peer coordinates move the friend or member markers, and meeting-point
 * messages drive a propose, confirm or cancel exchange held in tempPoint, sentPoint, interestPoint
 * and several boolean flags. onResume reads chatType, pointType and chatId from the intent extras
 * and starts LocationService, so those extras must be present on every resume. Route and
 * reverse-geocode results come back asynchronously through the listeners set in initSearch, and
 * every lifecycle call is forwarded to the MapView.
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
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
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
import com.valtaza.comehere.cache.ImgCache;
import com.valtaza.comehere.dialog.BaseDialog;
import com.valtaza.comehere.dialog.ConfirmDialog;
import com.valtaza.comehere.navi.NaviController;
import com.valtaza.comehere.navi.TTSController;
import com.valtaza.comehere.rest.RestImpl;
import com.valtaza.comehere.services.LocationService;
import com.valtaza.comehere.util.AMapUtil;
import com.valtaza.comehere.util.BitmapUtil;
import com.valtaza.comehere.util.EmojiUtil;
import com.valtaza.comehere.util.PreferenceUtils;
import com.valtaza.comehere.util.UIHelper;
import com.valtaza.comehere.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Toolbar buttons go through onClick and taps on the avatar grid go through onItemClick. The
 * route-mode, locate and navigation buttons use their own listener fields instead.
 */
public class ChatMapActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private final static String TAG = "MapActivity";
    App app;
    private Button backBtn;
    private ImageView overBtn;
    private View pointInfoView;
    private Button searchPoiBtn, confirmPointBtn;
    private View answerView;
    private Button agreeBtn, refuseBtn;
    private GridView sharedView;
    private SharedAvatarAdapter adapter;
    private ListView routeInfoListView;
    private ImageView showRouteInfoBtn;
    private Animation showAnim;
    private Animation hideAnim;
    private BroadcastReceiver receiver;

    private ImageView requestLocBtn = null;
    private ImageView naviBtn = null;
    // MapView是地图主控件
    MapView mapView = null;
    // 地图控制器
    AMap aMap = null;
    private UiSettings mUiSettings;
    double startLat = 30.442177;
    double startLon = 113.278426;
    /**
     * Filled only by a reverse-geocode result while isGetMyCity is set. While it is null, long
     * presses cannot place a point and route() does nothing.
     */
    private String myCity = null;
    /**
     * The one meeting-point marker. It is created on first use, then moved and shown again or
     * hidden, and never recreated.
     */
    private Marker marker = null;
    private Marker selfMarker = null;
    /**
     * Used only in one-to-one chats, and only while an agreed meeting point exists. Otherwise the
     * route overlay's end marker shows the friend.
     */
    private Marker friendMarker = null;
    private View popupInfo = null;
    /**
     * Group-chat markers keyed by member uid. setSelfMarker also puts the user's own marker here,
     * so taps on the avatar grid can find every member.
     */
    private Map<String, Marker> multiOverlayMap;
    private List<Marker> multiOverlays;
    /**
     * Parallel lists: index i of avatars and of avatarUids describe the same person. The grid
     * adapter shows avatars, and onItemClick maps a grid position back to a uid through
     * avatarUids, so both lists must always be changed together.
     */
    private List<Bitmap> avatars;
    private List<String> avatarUids;
    /**
     * Rebound each time an info window is rendered, so reverse-geocode text lands in whichever
     * window was built last.
     */
    private TextView pointInfoText;
    /**
     * isRequest marks a locate-button request and isFirstLoc marks the first fix. Either one makes
     * setupLocation recentre the camera, and both are cleared when the reverse geocode supplies
     * the city.
     */
    boolean isRequest = false;
    boolean isFirstLoc = true;// 是否首次定位
    /**
     * Together with hasFriendPoint, this decides in routeClickListener whether the navigation
     * button is shown after a mode change.
     */
    boolean hasMyPoint = false;
    boolean hasFriendPoint = false;
    private boolean isOver = false;
    /**
     * confirmInterestPoint refuses to send while this is false. It turns true when a peer
     * coordinate arrives and no received proposal is pending, or after a proposal has been
     * answered.
     */
    private boolean sendPointEnable = false;
    private boolean isClickedMark = false;
    /**
     * True while a proposal received from someone else waits for agree or refuse. It blocks
     * long-press picking, makes the info-window adapter build the answer layout, and stops map
     * taps from hiding the marker.
     */
    private boolean hasTempInterstPoint = false;
    /**
     * Lets the next route result zoom the camera to fit the whole route once. Agreeing on a point
     * or changing the travel mode arms it again.
     */
    private boolean showRouteZoom = true;
    private boolean hasMenu = false;
    private boolean isShowRouteInfo = false;

    private BitmapDescriptor mCurrentMarker;

    private PreferenceUtils pref;

    private User self;

    //交通当前方式
    private int selection = 1;
    private String chattingId;
    private LatLonPoint myLocation;
    private LatLonPoint friendLocation;
    /**
     * interestPoint is the agreed meeting point. tempPoint is the point picked locally but not yet
     * sent. sentPoint is a proposal in flight in either direction, and it is what gets adopted on
     * agreement.
     */
    private LatLonPoint interestPoint;
    private LatLonPoint tempPoint, sentPoint;
    /**
     * chatType selects the one-to-one or chatroom behaviour throughout. pointType 1 means the
     * point extra is a place the user chose, not one a friend sent.
     */
    private int chatType, pointType;

    private ImageView driveBtn, transitBtn, walkBtn, currentBtn;

    /**
     * Only one route is drawn at a time. Each successful result removes this overlay before
     * storing its replacement.
     */
    private RouteOverlay routeOverlay = null;

    /**
     * The latest result of each mode is kept so showRouteInfo can build the step list after the
     * overlay is drawn.
     */
    private DriveRouteResult driveRouteRes;
    private BusRouteResult busRouteRes;
    private WalkRouteResult walkRouteRes;
    /**
     * 当前查询的路线，默认查询驾车路线
     */
    private ROUTE_TYPE routeType = ROUTE_TYPE.DRIVE;
    private int searchType = -1;// 搜索的类型，驾车/walk公交

    /**
     * One geocoder serves both meeting-point lookups and own-location lookups. Its single listener
     * tells them apart only by the isRequest, isFirstLoc and isGetMyCity flags.
     */
    private GeocodeSearch geocodeSearch = null;
    private RouteSearch routeSearch = null;

    private NaviController naviController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen awake while positions are being shared on the map.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        app = (App) getApplication();
        setContentView(R.layout.activity_map);
        self = getDB().getUser(App.getUid());
        pref = getPref();

        avatars = new ArrayList<>();
        avatarUids = new ArrayList<>();
        multiOverlayMap = new HashMap<>();
        showAnim = AnimationUtils.loadAnimation(this, R.anim.map_route_info_show);
        hideAnim = AnimationUtils.loadAnimation(this, R.anim.map_route_info_hide);
        // The receiver stays registered from here until onDestroy, so broadcasts are also handled
        // while the activity is paused.
        receiver = new MapBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("pointAction");
        filter.addAction("locationAction");
        filter.addAction("comehereOverAction");
        filter.addAction("interestPointAction");
        filter.addAction("interestPointConfirmAction");
        filter.addAction("interestPointCancelAction");
        filter.addAction("unreadChatMsgAction");
        // From Android 13 a runtime receiver must declare whether it is exported. Not exported
        // means other apps cannot deliver these action names to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        // initViews must come first because it looks up mapView, which the following line needs.
        // initSearch must run before onResume, whose point handling calls setupTempPoint and so
        // uses geocodeSearch.
        initViews();
        // MapView must receive onCreate with the saved state before the map is used.
        // onResume, onPause, onSaveInstanceState and onDestroy forward to it in the same way.
        mapView.onCreate(savedInstanceState);
        initMap();
        initSearch();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume follows onNewIntent, and it reads all its extras from getIntent(), so replacing
        // the intent here lets a relaunch carry a new chat or point.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        // MapView的生命周期与Activity同步，当activity恢复时需调用MapView.onResume()
        logMsg("onResume()");
        mapView.onResume();
        // Attached on each resume and detached in onPause, so navigation events are only received
        // while the activity is in front.
        naviController.setAMapNaviListener();
        // Arms city lookup, so the reverse geocode of the next own-location fix stores myCity and
        // clears the first-fix and request flags.
        isGetMyCity = true;

        if (!Utils.isNetOK(this)) {
            UIHelper.toast(this, "没有可用网络");
        }

        // The extras are required here: chatType, pointType and chatId all come from them on every
        // resume.
        Bundle bundle = getIntent().getExtras();
        chatType = bundle.getInt("chatType");
        pointType = bundle.getInt("pointType");
        chattingId = bundle.getString("chatId");

        //这里只有在界面销毁再重连进入地图后call了能重新获取聚会点
        if (pref.getInterestPoint(chattingId) != null) {
            interestPoint = AMapUtil.convertToLatLonPoint(pref.getInterestPoint(chattingId));
        }

        // A place chosen on the places map (pointType 1) becomes my own pending point, as a long
        // press makes it, and is applied once.
        double[] point = bundle.getDoubleArray("point");
        if (point != null && pointType == 1) {
            getIntent().removeExtra("point");
            tempPoint = new LatLonPoint(point[0], point[1]);
            setMarker(AMapUtil.convertToLatLng(tempPoint));
            setupTempPoint(tempPoint);
            pointInfoView.setVisibility(View.VISIBLE);
        } else if (interestPoint == null && chatType == ChatMsg.ChatType.CHAT) {
            if (point != null) {//在好友界面按发送给我的聚会点类型
                // Clearing the first-fix flag lets the geocode result for this point be written
                // into the info window, and it stops the next fix from moving the camera away.
                isFirstLoc = false;
                sentPoint = new LatLonPoint(point[0], point[1]);
                hasTempInterstPoint = true;
                setMarker(AMapUtil.convertToLatLng(sentPoint));
                setupTempPoint(sentPoint);
            }
        }

        // Marks this chat as the one on screen. onPause clears it, and the unread-message branch
        // of the receiver toasts only while it is set.
        App.setChattingId(chattingId);
        App.setChatType(chatType);
        // startAction 0 asks LocationService to start or refresh sharing for this chat. The
        // finish-sharing button sends 1 instead.
        startLocService();
        // Recreates multiOverlays on every resume. In one-to-one chats it also swaps the
        // my-location dot for the user's avatar pin.
        initOverlay();
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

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
        currentBtn = (ImageView) findViewById(R.id.btn_current);

        // Route details, the point panel and the answer panel stay hidden until a route result, a
        // picked point or a proposal needs them.
        findViewById(R.id.layout_route_info).setVisibility(View.GONE);
        showRouteInfoBtn.setVisibility(View.GONE);
        pointInfoView.setVisibility(View.GONE);
        answerView.setVisibility(View.GONE);

        showRouteInfoBtn.setOnClickListener(this);
        overBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        // Stays invisible until route() starts a search or a mode change finds both positions
        // known.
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

        // Shows the initial driving selection, which is selection 1, on the current-mode button
        // and collapses the mode menu.
        setCurrentScroll(selection);
        requestLocBtn.setOnClickListener(requestClickListener);

        adapter = new SharedAvatarAdapter(this, avatars);
        sharedView.setAdapter(adapter);
        sharedView.setOnItemClickListener(this);
    }

    private void initMap() {
        // Guards against fetching the map and its UI settings more than once.
        if (aMap == null) {
            aMap = mapView.getMap();
            mUiSettings = aMap.getUiSettings();
            mUiSettings.setLogoPosition(AMapOptions.LOGO_POSITION_BOTTOM_CENTER);
            mUiSettings.setZoomControlsEnabled(false);
        }
        aMap.setMapType(AMap.MAP_TYPE_NORMAL);

        // 使用系统定位图标
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        aMap.setMyLocationEnabled(true);

        // Starts the camera at the last own location that onPause saved, at zoom level 18, before
        // any new fix arrives.
        if (pref.getSelfLocation() != null) {
            CameraUpdate u = CameraUpdateFactory.newLatLngZoom(pref.getSelfLocation(), 18);
            aMap.animateCamera(u);
        }

        // The navigation controller must exist before onResume, which attaches its listener.
        naviController = new NaviController(this);
        naviController.init();
        setAMapListener();
    }

    /**
     * Sets the current-mode icon for selection 0, 1 or 2 and always collapses the three mode
     * buttons. Any other value leaves the icon unchanged.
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
        }
        transitBtn.setVisibility(View.GONE);
        driveBtn.setVisibility(View.GONE);
        walkBtn.setVisibility(View.GONE);
        hasMenu = false;
    }

    /**
     * Shows only the modes that are not selected. For example, selection 1 shows the transit and
     * walk buttons and hides the drive button.
     */
    private void showMenus(int selection) {
        transitBtn.setVisibility(selection == 0 ? View.GONE : View.VISIBLE);
        driveBtn.setVisibility(selection == 1 ? View.GONE : View.VISIBLE);
        walkBtn.setVisibility(selection == 2 ? View.GONE : View.VISIBLE);
        hasMenu = true;
    }

    /**
     * Called on every resume and by the locate button. Each call sends startAction 0 with the
     * current chat id and type.
     */
    private void startLocService() {
        Intent intent = new Intent(this, LocationService.class);
        Bundle extras = new Bundle();
        extras.putInt("startAction", 0);
        extras.putString("chatId", chattingId);
        extras.putInt("chatType", chatType);
        intent.putExtras(extras);
        startService(intent);
    }

    private void setAMapListener() {
        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng point) {
                // While a received proposal waits for an answer, map taps do not clear it. The
                // user must agree or refuse first. A tap hides the point's marker but keeps a sent
                // point for the friend's answer.
                if (!hasTempInterstPoint) {
                    if (marker != null) marker.setVisible(false);
                    if (selfMarker != null) selfMarker.hideInfoWindow();
                    if (friendMarker != null) friendMarker.hideInfoWindow();
                }
                if (hasMenu) {
                    setCurrentScroll(selection);
                }
            }
        });

        aMap.setOnMapLongClickListener(new AMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng point) {
                if (myCity == null) {
                    UIHelper.toast(ChatMapActivity.this, "正在确认你的位置，请重新尝试");
                } else if (!hasTempInterstPoint) {
                    tempPoint = AMapUtil.convertToLatLonPoint(point);
                    setMarker(AMapUtil.convertToLatLng(tempPoint));
                    setupTempPoint(tempPoint);
                    pointInfoView.setVisibility(View.VISIBLE);
                } else {
                    UIHelper.toast(ChatMapActivity.this, "请先回应");
                }
            }
        });

        aMap.setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {
            }
        });

        // getInfoWindow returns a full custom window only while a received proposal waits for an
        // answer. When it returns null, the map falls back to getInfoContents, which puts the
        // invite layout inside the default window frame.
        aMap.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                View infoWindow = null;

                if (hasTempInterstPoint) {
                    infoWindow = getLayoutInflater().inflate(R.layout.custom_invite_answer_window, null);
                    renderAnswer(marker, infoWindow);
                }

                return infoWindow;
            }

            @Override
            public View getInfoContents(Marker marker) {
                View infoWindow = getLayoutInflater().inflate(R.layout.custom_invite_window, null);
                renderInvite(marker, infoWindow);
                return infoWindow;
            }
        });
    }

    /**
     * Wires the agree and refuse buttons of the answer window. Both clear the pending proposal and
     * re-enable sending. Only in one-to-one chats do they send a confirm or cancel message back,
     * and a send failure is only printed because the local state has already changed.
     */
    protected void renderAnswer(Marker marker, View view) {
        pointInfoText = (TextView) view.findViewById(R.id.txt_address);
        Button agree = (Button) view.findViewById(R.id.btn_agree);
        Button refuse = (Button) view.findViewById(R.id.btn_refuse);
        agree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Must read sentPoint before clearTempPoint, because clearTempPoint sets sentPoint
                // to null.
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
     * The invite button sends the pending tempPoint through confirmInterestPoint, which copies it
     * into sentPoint before sending.
     */
    protected void renderInvite(Marker marker, View view) {
        pointInfoText = (TextView) view.findViewById(R.id.txt_address);
        Button invite = (Button) view.findViewById(R.id.btn_invite);
        invite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In a chatroom the sender treats the point as set straight away, and no agreement
                // round trip is awaited, so nothing is left to answer.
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

    private void initOverlay() {//初始化自己的定位图标
        // In one-to-one chats the my-location dot becomes the user's avatar pin. The anchor of 0.5
        // and 1.0 places its bottom centre on the position.
        if (chatType == ChatMsg.ChatType.CHAT) {
            mCurrentMarker = BitmapDescriptorFactory.fromBitmap(getMarkerBitmap(App.getUid()));
            aMap.setMyLocationStyle(new MyLocationStyle().anchor(0.5f, 1.0f).myLocationIcon(mCurrentMarker));
        }

        multiOverlays = new ArrayList<Marker>();
    }

    /**
     * Starts an asynchronous route search from myLocation to toPoint in the current routeType. It
     * needs myCity because the bus query is tied to a city. The result arrives in the RouteSearch
     * listener, which draws the overlay.
     */
    private void route(LatLonPoint toPoint) {
        if (myCity != null) {
            RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(myLocation, toPoint);
            naviBtn.setVisibility(View.VISIBLE);
            switch (routeType) {
                case BUS:
                    RouteSearch.BusRouteQuery busQuery = new RouteSearch.BusRouteQuery(fromAndTo, RouteSearch.BusDefault, myCity, 0);
                    routeSearch.calculateBusRouteAsyn(busQuery);
                    break;
                case DRIVE:
                    RouteSearch.DriveRouteQuery driveQuery = new RouteSearch.DriveRouteQuery(
                            fromAndTo, RouteSearch.DrivingDefault, null, null, "");
                    routeSearch.calculateDriveRouteAsyn(driveQuery);
                    break;
                case WALK:
                    RouteSearch.WalkRouteQuery walkQuery = new RouteSearch.WalkRouteQuery(fromAndTo, RouteSearch.WalkDefault);
                    routeSearch.calculateWalkRouteAsyn(walkQuery);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_back:
                finish();
                break;
            // The current-mode button toggles the menu of the other two modes.
            case R.id.btn_current:
                if (hasMenu) {
                    setCurrentScroll(selection);
                } else {
                    showMenus(selection);
                }
                break;
            // Finishing asks for confirmation. Confirming forgets the agreed point so onPause does
            // not save it again, sends startAction 1 to LocationService, returns RESULT_OK to the
            // caller and closes. Any other dialog button does nothing here.
            case R.id.btn_over:
                final ConfirmDialog dialog = new ConfirmDialog(this);
                dialog.setContentText("确认将结束与好友的位置共享", "确认", "取消");
                dialog.setOnDialogItemClick(new BaseDialog.OnDialogItemClick() {

                    @Override
                    public void onDialogItemClick(Dialog d, int which) {
                        switch (which) {
                            case R.id.btnConfirm:
                                interestPoint = null;

                                Intent intent = new Intent(ChatMapActivity.this, LocationService.class);
                                Bundle extras = new Bundle();
                                extras.putInt("startAction", 1);
                                extras.putString("chatId", chattingId);
                                extras.putInt("chatType", chatType);
                                intent.putExtras(extras);
                                startService(intent);
                                setResult(RESULT_OK);
                                finish();
                                break;
                        }
                    }
                });
                dialog.show();
                break;
            // Slides in the route step panel. Hiding it again runs through MyThread and
            // hideHandler.
            case R.id.btn_show_route_info:
                routeInfoListView.setVisibility(View.VISIBLE);
                findViewById(R.id.layout_route_info).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_route_info).startAnimation(showAnim);
                showRouteInfoBtn.setVisibility(View.INVISIBLE);
                isShowRouteInfo = true;
                break;
            // Opens place search around the pending point. The search button sits in the point
            // panel, which is shown only after tempPoint is set.
            case R.id.btn_search_poi:
                Intent intent = new Intent(this, PoiSearchActivity.class);
                double[] point = new double[]{tempPoint.getLatitude(), tempPoint.getLongitude()};
                Bundle extras = new Bundle();
                extras.putDoubleArray("point", point);
                extras.putInt("chatType", chatType);
                extras.putString("chatId", chattingId);
                intent.putExtras(extras);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Sends the pending point as a coordinate message and then a notification naming the sender.
     * Nothing is sent until a peer is sharing (sendPointEnable), and if the coordinate message
     * fails, no notification is sent.
     */
    private void confirmInterestPoint() {
        if (!sendPointEnable) {
            UIHelper.toast(this, "暂无好友参与位置共享");
        } else {
            try {
                // Stored before sending so that a later confirm broadcast, or the group invite
                // path, can adopt this point as interestPoint.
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

            // The sender name comes from the room member record in a chatroom and from the user's
            // own record in a one-to-one chat.
            String content = null;
            if (chatType == ChatMsg.ChatType.GROUPCHAT) {
                content = getDB().getRoomMember(chattingId, App.getUid()).getNick();
            } else if (chatType == ChatMsg.ChatType.CHAT) {
                content = self.getNick();
            }
            content += " 发来聚会点";

            NotificationChatMsg notifchatMsg = (NotificationChatMsg) createChatMsg(ChatMsg.BodyType.NOTIFICATION);
            notifchatMsg.setContent(content);
            notifchatMsg.setChatType(chatType);
            // A failed notification is still stored locally, marked FAIL, so it shows up in the
            // chat history.
            try {
                getXmpp().sendChatMsg(notifchatMsg);
            } catch (Exception e) {
                notifchatMsg.setStatus(ChatMsg.Status.FAIL);
            }
            getDB().addChatMsg(notifchatMsg);
            getDB().setChatMsgAsRead(self.getUname());
        }
    }

    /**
     * Moves the camera to the point at zoom level 18, shows a placeholder in the info window, and
     * starts an asynchronous reverse geocode whose address onRegeocodeSearched writes into
     * pointInfoText.
     */
    private void setupTempPoint(LatLonPoint point) {
        CameraUpdate u = CameraUpdateFactory.newLatLngZoom(AMapUtil.convertToLatLng(point), 18);
        aMap.animateCamera(u);
        if (pointInfoText != null) pointInfoText.setText("正在获取地址...");
        // 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
        RegeocodeQuery query = new RegeocodeQuery(point, 200, GeocodeSearch.AMAP);
        geocodeSearch.getFromLocationAsyn(query);
    }

    /**
     * Hides the meeting-point marker and drops any proposal in flight. tempPoint is kept.
     */
    private void clearTempPoint() {
        if (marker != null) {
            marker.setVisible(false);
        }
        sentPoint = null;
    }

    /**
     * Reuses the single meeting-point marker. Showing its info window makes the map call the
     * InfoWindowAdapter, which picks the invite or answer layout from hasTempInterstPoint.
     */
    private void setMarker(LatLng p) {
        if (marker != null) {
            marker.setPosition(p);
            marker.setVisible(true);
        } else {
            BitmapDescriptor bd = BitmapDescriptorFactory
                    .fromResource(R.drawable.map_marker);
            marker = aMap
                    .addMarker(new MarkerOptions().title("聚会点")
                            .snippet("这是一个聚会点").anchor(0.5f, 1.0f)
                            .icon(bd).position(p));
        }
        marker.showInfoWindow();
    }

    /**
     * Created once with the friend's avatar pin and the nick from the local user table, then only
     * moved and shown again.
     */
    private void setFriendMarker(LatLng p) {
        if (friendMarker != null) {
            friendMarker.setPosition(p);
            friendMarker.setVisible(true);
        } else {
            BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(getMarkerBitmap(chattingId));
            friendMarker = aMap
                    .addMarker(new MarkerOptions().title(getDB().getUser(chattingId).getNick()).anchor(0.5f, 1.0f)
                            .icon(bd).position(p).perspective(true));
        }
    }

    /**
     * The first call also puts the user's own avatar into the grid lists. In a chatroom it
     * registers the marker in multiOverlayMap so grid taps can locate it.
     */
    private void setSelfMarker(LatLng p) {
        if (selfMarker != null) {
            selfMarker.setPosition(p);
            selfMarker.setVisible(true);
        } else {
            Bitmap bm = getAvatarBitmap(App.getUid());
            avatars.add(bm);
            avatarUids.add(App.getUid());
            adapter.notifyDataSetChanged();
            BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(getMarkerBitmap(App.getUid()));
            selfMarker = aMap.addMarker(new MarkerOptions().title(self.getNick()).anchor(0.5f, 1.0f).icon(bd).position(p).perspective(true));
            if (chatType == ChatMsg.ChatType.GROUPCHAT) multiOverlayMap.put(self.getUname(), selfMarker);
        }
    }

    /**
     * First coordinate from a room member: appends the avatar to both grid lists in step and adds
     * a marker titled with the member's room nick, or a stranger label when the member is not in
     * the local database.
     */
    private void addMultiOverlay(LatLng p, String uidFrom) {
        Bitmap bm = getAvatarBitmap(uidFrom);
        avatars.add(bm);
        avatarUids.add(uidFrom);
        adapter.notifyDataSetChanged();
        BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(getMarkerBitmap(uidFrom));
        ChatroomMember member = getDB().getRoomMember(chattingId, uidFrom);
        String s = member == null ? "陌生人" : member.getNick();
        Marker marker = aMap.addMarker(new MarkerOptions().title(s).anchor(0.5f, 1.0f).icon(bd).position(p));
        multiOverlayMap.put(uidFrom, marker);
    }

    /**
     * The caller only calls this when multiOverlayMap already holds a marker for uidFrom.
     */
    private void updateMultiOverlay(LatLng p, String uidFrom) {
        Marker marker = multiOverlayMap.get(uidFrom);
        marker.setPosition(p);
        multiOverlayMap.put(uidFrom, marker);
    }

    /**
     * Finds the avatar index through avatarUids before removing the uid, because removing the uid
     * first would lose the index needed to remove the matching avatar.
     */
    private void removeMultiOverlay(String uidFrom) {
        Marker marker = multiOverlayMap.get(uidFrom);
        if (marker != null) {
            marker.remove();
            multiOverlayMap.remove(uidFrom);
            avatars.remove(avatarUids.indexOf(uidFrom));
            avatarUids.remove(uidFrom);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Set on every resume. While it is true, a reverse-geocode result stores the city and clears
     * isRequest and isFirstLoc.
     */
    private boolean isGetMyCity = false;

    private void initSearch() {
        geocodeSearch = new GeocodeSearch(this);
        routeSearch = new RouteSearch(this);

        geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                // A result cannot be matched to its request, so the flags decide what to do with
                // it. The address goes to the info window only outside a locate or first-fix pass,
                // and the city is stored whenever isGetMyCity is set.
                if (rCode == 0) {
                    if (result != null && result.getRegeocodeAddress() != null
                            && result.getRegeocodeAddress().getFormatAddress() != null) {
                        if (!isRequest && !isFirstLoc) {
                            String strInfo = result.getRegeocodeAddress().getFormatAddress();
                            // An empty formatted address is replaced with a placeholder message
                            // rather than shown blank.
                            if ("".equals(strInfo)) strInfo = "无结果，怪我咯";
                            if (pointInfoText != null) pointInfoText.setText(strInfo);
                        }

                        if (isGetMyCity) {
                            myCity = result.getRegeocodeAddress().getCity();
                            isRequest = false;
                            isFirstLoc = false;
                        }
                    } else {
                        UIHelper.toast(ChatMapActivity.this, R.string.no_result);
                    }
                } else if (rCode == 27) {
                    UIHelper.toast(ChatMapActivity.this, R.string.error_network);
                } else if (rCode == 32) {
                    UIHelper.toast(ChatMapActivity.this, R.string.error_key);
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult result, int rCode) {
            }
        });

        routeSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
            @Override
            public void onWalkRouteSearched(WalkRouteResult result, int rCode) {
                // On a usable result: keep it for the step list, hide selfMarker because the
                // overlay draws its own start pin with the user's avatar, and replace the previous
                // overlay. The end pin shows the friend's avatar while no point is agreed, and the
                // end icon once one is.
                if (rCode == 0) {
                    if (result != null && result.getPaths() != null
                            && result.getPaths().size() > 0) {
                        walkRouteRes = result;
                        if (selfMarker != null) {
                            selfMarker.setVisible(false);
                        }
                        if (routeOverlay != null) {
                            routeOverlay.removeFromMap();
                        }
                        searchType = 2;
                        Bitmap stMarkerBm = getMarkerBitmap(App.getUid());
                        Bitmap endMarkerBm;
                        if (interestPoint == null) {
                            endMarkerBm = getMarkerBitmap(chattingId);
                        } else {
                            endMarkerBm = getMarkerBitmap(R.drawable.map_route_end_icon);
                        }

                        WalkRouteOverlay overlay = new MyWalkingRouteOverlay(
                                ChatMapActivity.this, aMap, result, stMarkerBm, endMarkerBm);
                        routeOverlay = overlay;
                        overlay.addToMap();
                        showRouteInfo(ROUTE_TYPE.WALK);
                        // Zooms to fit only the first result after showRouteZoom was armed, so
                        // later fixes redraw the route without moving the camera.
                        if (showRouteZoom) {
                            overlay.zoomToSpan();
                            showRouteZoom = false;
                        }
                    } else {
                        UIHelper.toast(ChatMapActivity.this, R.string.no_result);
                    }
                } else if (rCode == 27) {
                    UIHelper.toast(ChatMapActivity.this, R.string.error_network);
                } else if (rCode == 32) {
                    UIHelper.toast(ChatMapActivity.this, R.string.error_key);
                }
            }

            @Override
            public void onDriveRouteSearched(DriveRouteResult result, int rCode) {
                // Same steps as the walking callback, drawing a driving overlay and a driving step
                // list.
                if (rCode == 0) {
                    if (result != null && result.getPaths() != null
                            && result.getPaths().size() > 0) {
                        driveRouteRes = result;
                        if (selfMarker != null) {
                            selfMarker.setVisible(false);
                        }
                        if (routeOverlay != null) {
                            routeOverlay.removeFromMap();
                        }
                        searchType = 1;
                        Bitmap stMarkerBm = getMarkerBitmap(App.getUid());
                        Bitmap endMarkerBm;
                        if (interestPoint == null) {
                            endMarkerBm = getMarkerBitmap(chattingId);
                        } else {
                            endMarkerBm = getMarkerBitmap(R.drawable.map_route_end_icon);
                        }

                        DrivingRouteOverlay overlay = new MyDrivingRouteOverlay(
                                ChatMapActivity.this, aMap, result, stMarkerBm, endMarkerBm);
                        routeOverlay = overlay;
                        overlay.addToMap();
                        showRouteInfo(ROUTE_TYPE.DRIVE);
                        if (showRouteZoom) {
                            overlay.zoomToSpan();
                            showRouteZoom = false;
                        }
                    } else {
                        UIHelper.toast(ChatMapActivity.this, R.string.no_result);
                    }
                } else if (rCode == 27) {
                    UIHelper.toast(ChatMapActivity.this, R.string.error_network);
                } else if (rCode == 32) {
                    UIHelper.toast(ChatMapActivity.this, R.string.error_key);
                }
            }

            @Override
            public void onBusRouteSearched(BusRouteResult result, int rCode) {
                // Same steps as the walking callback, drawing the first transit path and its
                // steps.
                if (rCode == 0) {
                    if (result != null && result.getPaths() != null
                            && result.getPaths().size() > 0) {
                        busRouteRes = result;
                        if (selfMarker != null) {
                            selfMarker.setVisible(false);
                        }
                        if (routeOverlay != null) {
                            routeOverlay.removeFromMap();
                        }
                        searchType = 2;
                        Bitmap stMarkerBm = getMarkerBitmap(App.getUid());
                        Bitmap endMarkerBm;
                        if (interestPoint == null) {
                            endMarkerBm = getMarkerBitmap(chattingId);
                        } else {
                            endMarkerBm = getMarkerBitmap(R.drawable.map_route_end_icon);
                        }

                        BusRouteOverlay overlay = new MyBusRouteOverlay(
                                ChatMapActivity.this, aMap, result, stMarkerBm, endMarkerBm);
                        routeOverlay = overlay;
                        overlay.addToMap();
                        showRouteInfo(ROUTE_TYPE.BUS);
                        if (showRouteZoom) {
                            overlay.zoomToSpan();
                            showRouteZoom = false;
                        }
                    } else {
                        UIHelper.toast(ChatMapActivity.this, R.string.no_result);
                    }
                } else if (rCode == 27) {
                    UIHelper.toast(ChatMapActivity.this, R.string.error_network);
                } else if (rCode == 32) {
                    UIHelper.toast(ChatMapActivity.this, R.string.error_key);
                }
            }
        });
    }

    private void showRouteInfo(ROUTE_TYPE type) {
        // The show-details button appears only while the step panel is closed, so a panel that is
        // already open is left as it is.
        if (!isShowRouteInfo) {
            showRouteInfoBtn.setVisibility(View.VISIBLE);
        }
        RouteInfoListAdapter adapter = null;
        switch (type) {
            case BUS:
                // Uses the stored result of the mode whose route has just arrived, which may differ
                // from the mode chosen since. The first path is always the one shown, the same path
                // the overlay draws from getPaths().get(0).
                if (busRouteRes.getPaths() != null) {
                    BusPath busPath = busRouteRes.getPaths().get(0);
                    List<BusStep> busSteps = busPath.getSteps();
                    adapter = new RouteInfoListAdapter(this, null, busSteps, null);
                }else{
                    return;
                }

                break;
            case DRIVE:
                if (driveRouteRes.getPaths() != null) {
                    DrivePath drivePath = driveRouteRes.getPaths().get(0);
                    List<DriveStep> driveSteps = drivePath.getSteps();
                    adapter = new RouteInfoListAdapter(this, driveSteps, null, null);
                }else{
                    return;
                }

                break;
            case WALK:
                if (walkRouteRes.getPaths() != null) {
                    WalkPath walkPath = walkRouteRes.getPaths().get(0);
                    List<WalkStep> walkSteps = walkPath.getSteps();
                    adapter = new RouteInfoListAdapter(this, null, null, walkSteps);
                }else{
                    return;
                }

                break;
        }
        routeInfoListView.setAdapter(adapter);
        // Tapping any step hides the panel, with the hide animation running before the views are
        // removed.
        routeInfoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                new Thread(new MyThread()).start();
            }
        });
    }

    private enum ROUTE_TYPE {//交通路线类型
        BUS, DRIVE, WALK
    }

    /**
     * Changing mode only records routeType and selection. The next route() call, which is
     * triggered by a location or friend-point broadcast, searches with the new mode.
     */
    View.OnClickListener routeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            searchButtonProcess(v);
            if (hasMyPoint && (hasFriendPoint || chatType == ChatMsg.ChatType.GROUPCHAT)) {
                naviBtn.setVisibility(View.VISIBLE);
                showRouteZoom = true;
            }
        }
    };
    View.OnClickListener requestClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            requestLocClick();
        }
    };

    /**
     * isRequest makes the next fix recentre the camera on the user and look up the address again.
     */
    public void requestLocClick() {
        isRequest = true;
        startLocService();
    }

    View.OnClickListener naviClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Needs the user's own position. The destination is the friend while no point is
            // agreed and the agreed point once one exists, and there is no navigation when neither
            // is known. Transit (selection 0) navigates by driving.
            if (myLocation != null) {
                int travelMethod;
                if (selection == 2) {
                    travelMethod = NaviController.WALK_NAVI_METHOD;
                } else {
                    travelMethod = NaviController.DRIVER_NAVI_METHOD;
                }
                NaviLatLng startPoint = new NaviLatLng(myLocation.getLatitude(), myLocation.getLongitude());
                NaviLatLng endPoint;
                if (interestPoint == null && friendLocation != null) {
                    endPoint = new NaviLatLng(friendLocation.getLatitude(), friendLocation.getLongitude());
                } else if (interestPoint != null) {
                    endPoint = new NaviLatLng(interestPoint.getLatitude(), interestPoint.getLongitude());
                } else {
                    // 没有目的地时不导航
                    return;
                }
                naviController.calculateRoute(startPoint, endPoint, travelMethod);
            }
        }
    };

    /*
     * 搜索
     */
    void searchButtonProcess(View v) {
        // Maps the tapped mode button to routeType and selection. Any other view only collapses
        // the menu.
        if (driveBtn.equals(v)) {// 驾车
            routeType = ROUTE_TYPE.DRIVE;
            selection = 1;
        } else if (transitBtn.equals(v)) {// 公交
            routeType = ROUTE_TYPE.BUS;
            selection = 0;
        } else if (walkBtn.equals(v)) {// 步行
            routeType = ROUTE_TYPE.WALK;
            selection = 2;
        }
        setCurrentScroll(selection);
    }

    public void logMsg(String string) {
        Log.i(TAG, string);
    }

    /**
     * 销毁地图
     */
    @Override
    protected void onDestroy() {
        // MapView的生命周期与Activity同步，当activity销毁时需调用MapView.onDestroy()
        mapView.onDestroy();
        // Navigation and text-to-speech are app-wide instances, torn down together with this map.
        AMapNavi.getInstance(this).destroy();
        TTSController.getInstance(this).stopSpeaking();
        TTSController.getInstance(this).destroy();
        mapView = null;
        isOver = true;
        // Pairs with the registration in onCreate.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        logMsg("onPause()");
        // MapView的生命周期与Activity同步，当activity挂起时需调用MapView.onPause()
        mapView.onPause();
        // Pairs with setAMapNaviListener in onResume.
        naviController.removeAMapNaviListener();

        // Saves the agreed point for this chat and the last own position. onResume reads the point
        // back and initMap uses the position as the first camera target.
        if (interestPoint != null) {
            pref.setInterestPoint(chattingId, AMapUtil.convertToLatLng(interestPoint));
        }
        if (myLocation != null) {
            pref.setSelfLocation(AMapUtil.convertToLatLng(myLocation));
        }
        // Clearing the on-screen chat stops the still-registered receiver from toasting unread
        // messages while the map is in the background.
        App.setChattingId(null);
        App.setChatType(-1);
        super.onPause();
    }

    /**
     * Records a fresh own fix and marks that the user's position is known. Only a locate request
     * or the first fix moves selfMarker and the camera. The city lookup that follows then clears
     * the flags in onRegeocodeSearched, and without that lookup isRequest is cleared here.
     */
    private void setupLocation() {
        LatLonPoint currentPoint = new LatLonPoint(myLocation.getLatitude(), myLocation.getLongitude());
        myLocation = currentPoint;
        hasMyPoint = true;
        if (isRequest || isFirstLoc) {
            setSelfMarker(AMapUtil.convertToLatLng(myLocation));
            CameraUpdate u = CameraUpdateFactory.newLatLngZoom(AMapUtil.convertToLatLng(currentPoint), 18);
            aMap.animateCamera(u);
            if (isGetMyCity) {
                // 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
                RegeocodeQuery query = new RegeocodeQuery(myLocation, 200, GeocodeSearch.AMAP);
                geocodeSearch.getFromLocationAsyn(query);
            } else {
                isRequest = false;
            }
        }
    }

    /**
     * Builds a round avatar for uid: the picture named by the user record in a one-to-one chat, or
     * by the room member record in a chatroom, is fetched from ImgCache under the server upload
     * path. A missing record or image falls back to the default avatar drawable.
     */
    private Bitmap getAvatarBitmap(String uid) {
        Bitmap bitmap = null;
        switch (chatType) {
            case ChatMsg.ChatType.CHAT:
                User user = getDB().getUser(uid);
                if (user != null) bitmap = ImgCache.INSTANCE.getBitmap(RestImpl.SERVER_ADRESS + "upload_serve/upload/" + user.getAvatar());
                break;
            case ChatMsg.ChatType.GROUPCHAT:
                ChatroomMember member = getDB().getRoomMember(chattingId, uid);
                if (member != null) bitmap = ImgCache.INSTANCE.getBitmap(RestImpl.SERVER_ADRESS + "upload_serve/upload/" + member.getAvatar());
                break;
        }
        if (bitmap == null)
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_user_avatar);
        if (bitmap != null) {
            bitmap = BitmapUtil.toRoundCorner(bitmap);
        }
        return bitmap;
    }

    /**
     * Renders the avatar into the marker layout and returns it as a bitmap for map pins. The frame
     * drawable is chosen by comparing uid with App.getUid().
     */
    private Bitmap getMarkerBitmap(String uid) {
        Bitmap bitmap = getAvatarBitmap(uid);
        View view = LayoutInflater.from(this).inflate(R.layout.custom_marker_view, null);
        ImageView marker = (ImageView) view.findViewById(R.id.marker);
        ImageView frame = (ImageView) view.findViewById(R.id.frame);
        if (uid == App.getUid()) {
            frame.setImageResource(R.drawable.map_avatar_frame);
        } else {
            frame.setImageResource(R.drawable.map_avatar_frame2);
        }
        marker.destroyDrawingCache();
        marker.setImageBitmap(bitmap);
        return BitmapUtil.getBitmapFromView(view);
    }

    private Bitmap getMarkerBitmap(int id) {
        return BitmapFactory.decodeResource(getResources(), id);
    }

    /**
     * Shows an incoming message as a toast: the sender's nick (or a stranger label) followed by
     * the text, with emoji replaced by a placeholder, or an image or sound label. A notification
     * shows only its own content.
     */
    private void showMsgContent(ChatMsg chatMsg) {
        String nick = null;
        switch (chatMsg.getChatType()) {
            case ChatMsg.ChatType.CHAT:
                User user = getDB().getUser(chatMsg.getUname());
                nick = user == null ? "陌生人" : user.getNick();
                break;
            case ChatMsg.ChatType.GROUPCHAT:
                ChatroomMember member = getDB().getRoomMember(chatMsg.getCid(), chatMsg.getUname());
                nick = member == null ? "陌生人" : member.getNick();
                break;
        }

        CharSequence contentText = null;
        switch (chatMsg.getBodyType()) {
            case ChatMsg.BodyType.TEXT:
                TextChatMsg textChatMsg = (TextChatMsg) chatMsg;
                contentText = nick + ":" + EmojiUtil.replaceText(textChatMsg.getContent(), "[表情]");
                break;
            case ChatMsg.BodyType.IMAGE:
                contentText = nick + ":" + "[图片]";
                break;
            case ChatMsg.BodyType.SOUND:
                contentText = nick + ":" + "[声音]";
                break;
            case ChatMsg.BodyType.NOTIFICATION:
                NotificationChatMsg notificationChatMsg = (NotificationChatMsg) chatMsg;
                contentText = notificationChatMsg.getContent();
                break;
        }
        UIHelper.toast(this, contentText.toString());
    }

    class MapBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A peer coordinate. In a one-to-one chat it is the friend's position: with no agreed
            // point the friend becomes the route target, otherwise the friend gets a marker. The
            // friend's avatar is added to the grid once. In a chatroom the sender's marker is
            // added or moved.
            if (intent.getAction().contains("pointAction")) {
                CoordinateChatMsg chatMsg = (CoordinateChatMsg) intent.getSerializableExtra("chatMsg");
                LatLonPoint point = new LatLonPoint(chatMsg.getLat(), chatMsg.getLng());

                switch (chatMsg.getChatType()) {
                    case ChatMsg.ChatType.CHAT:
                        friendLocation = point;
                        hasFriendPoint = true;
                        if (interestPoint == null) {
                            route(friendLocation);
                        } else {
                            setFriendMarker(AMapUtil.convertToLatLng(friendLocation));
                        }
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
                }

                // The first peer coordinate lets the user send a proposal, unless a received
                // proposal is still waiting for an answer.
                if (!hasTempInterstPoint && !sendPointEnable) {
                    sendPointEnable = true;
                }
            } else if (intent.getAction().contains("locationAction")) {
                // A new own fix. It updates the user's marker state and recomputes the route to
                // the agreed point on every fix, so the route follows the user.
                double[] point = intent.getExtras().getDoubleArray("point");
                myLocation = new LatLonPoint(point[0], point[1]);
                setupLocation();
                if (interestPoint != null) {
                    route(interestPoint);
                }
            } else if (intent.getAction().equals("comehereOverAction")) {
                // In a one-to-one chat the friend stopped sharing: the route, the meeting-point
                // marker and the friend's marker disappear, selfMarker reappears after being
                // hidden by the route, the my-location layer is switched off and the friend's
                // avatar leaves the grid. In a chatroom only the leaving member is removed.
                if (chatType == ChatMsg.ChatType.CHAT) {
                    hasFriendPoint = false;
                    sendPointEnable = false;
                    friendLocation = null;
                    if (routeOverlay != null) {
                        routeOverlay.removeFromMap();
                    }
                    if (marker != null) {
                        marker.setVisible(false);
                    }
                    if (friendMarker != null) {
                        friendMarker.setVisible(false);
                    }
                    if (selfMarker != null) {
                        selfMarker.setVisible(true);
                    }

                    aMap.setMyLocationEnabled(false);

                    int index = avatarUids.indexOf(chattingId);
                    if (index > -1) avatars.remove(index);
                    avatarUids.remove(chattingId);
                    adapter.notifyDataSetChanged();
                } else if (chatType == ChatMsg.ChatType.GROUPCHAT) {
                    ChatMsg chatMsg = (ChatMsg) intent.getSerializableExtra("chatMsg");
                    if (chatMsg != null) {
                        String uidFrom = chatMsg.getUname();
                        removeMultiOverlay(uidFrom);
                    }
                }
            } else if (intent.getAction().equals("interestPointAction")) {
                // An incoming proposal replaces any pending one and blocks sending until it is
                // answered. hasTempInterstPoint must be set before setMarker shows the info
                // window, so that the adapter builds the answer layout.
                sendPointEnable = false;
                clearTempPoint();
                CoordinateChatMsg chatMsg = (CoordinateChatMsg) intent.getSerializableExtra("chatMsg");
                sentPoint = new LatLonPoint(chatMsg.getLat(), chatMsg.getLng());
                hasTempInterstPoint = true;
                setMarker(AMapUtil.convertToLatLng(sentPoint));
                setupTempPoint(sentPoint);
            } else if (intent.getAction().equals("interestPointCancelAction")) {
                UIHelper.toast(ChatMapActivity.this, "好友取消或拒绝了聚会点");
                hasTempInterstPoint = false;
                clearTempPoint();
            } else if (intent.getAction().equals("interestPointConfirmAction")) {
                // The other side agreed to the proposal: it is adopted before clearTempPoint drops
                // sentPoint.
                interestPoint = sentPoint;
                hasTempInterstPoint = false;
                clearTempPoint();
                sendPointEnable = true;
                showRouteZoom = true;
            } else if (intent.getAction().equals("unreadChatMsgAction")) {
                // Toasted only while a chat is on screen, which is between onResume and onPause.
                if (App.getChattingId() != null) {
                    ChatMsg chatMsg = (ChatMsg) intent.getSerializableExtra("chatMsg");
                    if (chatMsg != null) {
                        Log.d(TAG, "消息来源：" + chatType + "   收到广播：" + chatMsg.toString());
                        showMsgContent(chatMsg);
                    }
                }
            }
        }
    }

    /**
     * Moves the camera to the tapped avatar's person at zoom level 18. In a one-to-one chat the
     * uid decides between the user's own and the friend's last position. In a chatroom the
     * member's marker position is used.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The camera target for the tapped person. A pending point in sentPoint stays as it is.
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
        }
        CameraUpdate u = CameraUpdateFactory.newLatLngZoom(AMapUtil.convertToLatLng(target), 18);
        aMap.animateCamera(u);
    }

    /**
     * Runs off the main thread: it posts the hide-animation message, waits 200 ms for the
     * animation, then posts the message that removes the panel. The two message codes only need to
     * match the cases in hideHandler.
     */
    private class MyThread implements Runnable {
        @Override
        public void run() {
            Message message = new Message();
            message.what = 257;
            hideHandler.sendMessage(message);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Message message2 = new Message();
            message2.what = 258;
            hideHandler.sendMessage(message2);
        }
    }

    /**
     * Created on the main thread, so both messages posted by MyThread change views on the UI
     * thread.
     */
    private Handler hideHandler = new Handler() {
        @Override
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
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Applies the exit animation to every finish, whether it comes from the back button or from
     * ending location sharing.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.common_alpha_light, R.anim.common_bottom_out);
    }

    /**
     * Draws the first path of a transit result. Each end pin comes from a non-zero resource id if
     * one was given, otherwise from a bitmap, otherwise it is null. This file always uses the
     * bitmap constructor.
     */
    public class MyBusRouteOverlay extends BusRouteOverlay {
        private int startRes;
        private int terminalRes;
        private Bitmap startBmp;
        private Bitmap terminalBmp;

        /**
         * A resource-id constructor: zero for a resource leaves that end without a descriptor,
         * because no bitmap is set.
         */
        public MyBusRouteOverlay(Context context, AMap amap,
                                 BusRouteResult busRouteResult, int startRes, int terminalRes) {
            super(context, amap, busRouteResult.getPaths().get(0), busRouteResult
                    .getStartPos(), busRouteResult.getTargetPos());
            this.startRes = startRes;
            this.terminalRes = terminalRes;
        }

        public MyBusRouteOverlay(Context context, AMap amap,
                                 BusRouteResult busRouteResult, Bitmap startBmp, Bitmap terminalBmp) {
            super(context, amap, busRouteResult.getPaths().get(0), busRouteResult
                    .getStartPos(), busRouteResult.getTargetPos());
            this.startBmp = startBmp;
            this.terminalBmp = terminalBmp;
        }

        @Override
        public BitmapDescriptor getStartBitmapDescriptor() {
            BitmapDescriptor descriptor = null;
            if (startRes != 0) {
                descriptor = BitmapDescriptorFactory.fromResource(startRes);
            } else if (startBmp != null) {
                descriptor = BitmapDescriptorFactory.fromBitmap(startBmp);
            }
            return descriptor;
        }

        @Override
        public BitmapDescriptor getEndBitmapDescriptor() {
            BitmapDescriptor descriptor = null;
            if (terminalRes != 0) {
                descriptor = BitmapDescriptorFactory.fromResource(terminalRes);
            } else if (terminalBmp != null) {
                descriptor = BitmapDescriptorFactory.fromBitmap(terminalBmp);
            }
            return descriptor;
        }
    }

    /**
     * Same selection rule as the transit overlay, applied to the first path of a driving result.
     */
    public class MyDrivingRouteOverlay extends DrivingRouteOverlay {
        private int startRes;
        private int terminalRes;
        private Bitmap startBmp;
        private Bitmap terminalBmp;

        public MyDrivingRouteOverlay(Context context, AMap amap,
                                     DriveRouteResult driveRouteResult, int startRes, int terminalRes) {
            super(context, amap, driveRouteResult.getPaths().get(0), driveRouteResult
                    .getStartPos(), driveRouteResult.getTargetPos());
            this.startRes = startRes;
            this.terminalRes = terminalRes;
        }

        public MyDrivingRouteOverlay(Context context, AMap amap,
                                     DriveRouteResult driveRouteResult, Bitmap startBmp, Bitmap terminalBmp) {
            super(context, amap, driveRouteResult.getPaths().get(0), driveRouteResult
                    .getStartPos(), driveRouteResult.getTargetPos());
            this.startBmp = startBmp;
            this.terminalBmp = terminalBmp;
        }

        @Override
        public BitmapDescriptor getStartBitmapDescriptor() {
            BitmapDescriptor descriptor = null;
            if (startRes != 0) {
                descriptor = BitmapDescriptorFactory.fromResource(startRes);
            } else if (startBmp != null) {
                descriptor = BitmapDescriptorFactory.fromBitmap(startBmp);
            }
            return descriptor;
        }

        @Override
        public BitmapDescriptor getEndBitmapDescriptor() {
            BitmapDescriptor descriptor = null;
            if (terminalRes != 0) {
                descriptor = BitmapDescriptorFactory.fromResource(terminalRes);
            } else if (terminalBmp != null) {
                descriptor = BitmapDescriptorFactory.fromBitmap(terminalBmp);
            }
            return descriptor;
        }
    }

    /**
     * Same selection rule as the transit overlay, applied to the first path of a walking result.
     */
    public class MyWalkingRouteOverlay extends WalkRouteOverlay {
        private int startRes;
        private int terminalRes;
        private Bitmap startBmp;
        private Bitmap terminalBmp;

        public MyWalkingRouteOverlay(Context context, AMap amap,
                                     WalkRouteResult walkRouteResult, int startRes, int terminalRes) {
            super(context, amap, walkRouteResult.getPaths().get(0), walkRouteResult
                    .getStartPos(), walkRouteResult.getTargetPos());
            this.startRes = startRes;
            this.terminalRes = terminalRes;
        }

        public MyWalkingRouteOverlay(Context context, AMap amap,
                                     WalkRouteResult walkRouteResult, Bitmap startBmp, Bitmap terminalBmp) {
            super(context, amap, walkRouteResult.getPaths().get(0), walkRouteResult
                    .getStartPos(), walkRouteResult.getTargetPos());
            this.startBmp = startBmp;
            this.terminalBmp = terminalBmp;
        }

        @Override
        public BitmapDescriptor getStartBitmapDescriptor() {
            BitmapDescriptor descriptor = null;
            if (startRes != 0) {
                descriptor = BitmapDescriptorFactory.fromResource(startRes);
            } else if (startBmp != null) {
                descriptor = BitmapDescriptorFactory.fromBitmap(startBmp);
            }
            return descriptor;
        }

        @Override
        public BitmapDescriptor getEndBitmapDescriptor() {
            BitmapDescriptor descriptor = null;
            if (terminalRes != 0) {
                descriptor = BitmapDescriptorFactory.fromResource(terminalRes);
            } else if (terminalBmp != null) {
                descriptor = BitmapDescriptorFactory.fromBitmap(terminalBmp);
            }
            return descriptor;
        }
    }

}
