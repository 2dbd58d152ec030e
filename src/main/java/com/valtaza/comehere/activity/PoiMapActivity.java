/*
 * Shows points of interest found by keyword around a point passed in the launching intent, lets
 * the user pick one, and then either plans bus, driving or walking routes to it or hands the point
 * back to a chat map screen. The POI search fills poiItems and a PoiOverlay. A marker click sets
 * tempMarker and asks for details, which become that marker's snippet. In no-chat mode, confirming
 * copies tempMarker to currentMarker and calls route(); its asynchronous reply stores the result,
 * resets routeIndex and nodeIndex to zero and draws one path. Location fixes replace myPoint, the
 * start of every route and navigation.
 */
package com.valtaza.comehere.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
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
import com.amap.api.maps.overlay.BusRouteOverlay;
import com.amap.api.maps.overlay.DrivingRouteOverlay;
import com.amap.api.maps.overlay.PoiOverlay;
import com.amap.api.maps.overlay.RouteOverlay;
import com.amap.api.maps.overlay.WalkRouteOverlay;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.Cinema;
import com.amap.api.services.poisearch.Dining;
import com.amap.api.services.poisearch.Hotel;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.poisearch.Scenic;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.BusStep;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.RouteBusLineItem;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.amap.api.services.route.WalkStep;
import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.bean.User;
import com.valtaza.comehere.cache.ImgCache;
import com.valtaza.comehere.navi.NaviController;
import com.valtaza.comehere.navi.TTSController;
import com.valtaza.comehere.rest.RestImpl;
import com.valtaza.comehere.util.AMapUtil;
import com.valtaza.comehere.util.BitmapUtil;
import com.valtaza.comehere.util.TimeUtils;
import com.valtaza.comehere.util.UIHelper;

import java.util.ArrayList;

/**
 * Acts as its own listener for clicks, location fixes and POI search replies; the geocode and
 * route replies go to anonymous listeners set up in initSearch.
 */
public class PoiMapActivity extends BaseActivity implements View.OnClickListener,
                AMapLocationListener, PoiSearch.OnPoiSearchListener {
        /**
         * Route mode that decides which search route() sends and which stored result and path the
         * node and route buttons step through.
         */
        private enum ROUTE_TYPE {
                BUS, DRIVE, WALK
        };
        /**
         * Changed only by searchButtonProcess, which also sets selection, so the two always agree
         * after a route button tap.
         */
        private ROUTE_TYPE routeType = ROUTE_TYPE.DRIVE; /* 驾车路线规划 */
        /**
         * 0 is bus, 1 is drive and 2 is walk, as mapped in searchButtonProcess and
         * setCurrentScroll; naviClickListener reads it to pick the navigation method.
         */
        private int selection = 1; /* 顶部默认显示驾车路线的图标 */
        private AMap aMap; /* AMap核心管理类 */
        private UiSettings mUiSettings; /* 地图控件类 */
        private GeocodeSearch geocodeSearch = null; /* 地理编码 /反编码 */
        private RouteSearch routeSearch = null; /* 路线计算 */
        private PoiSearch poiSearch = null; /* POI搜索 */
        /**
         * Whichever route overlay is drawn now, of any mode; each overlay setter removes it before
         * drawing a new one, so only one route is ever on the map.
         */
        private RouteOverlay routeOverlay = null; /* 路线覆盖物 */
        private LocationManagerProxy aMapLocManager; /* 定位管理 */
        /**
         * Latest fix, stored by onLocationChanged only so that setupLocation can read it.
         */
        private AMapLocation myLocation = null; /* 当前应用用户位置信息 */
        private MapView mapView = null; /* 显示地图的MapView */
        private Button backBtn; /* 返回Button */
        private Button searchPoiBtn; /* 开始搜索Button */
        private Button confirmPointBtn; /* 确认目标位置点Button */
        private ImageView requestLocBtn; /* 请求定位Button */
        private TextView titleText; /* 标题Text */
        private ImageView prevRouteBtn; /* 上一条路线View */
        private ImageView nextRouteBtn; /* 下一条路线View */
        private ImageView prevNodeBtn; /* 上一个途经点View */
        private ImageView nextNodeBtn; /* 下一个途经点View */
        private ImageView driveBtn; /* 驾车View */
        private ImageView transitBtn; /* 公交View */
        private ImageView walkBtn; /* 步行View */
        private TextView routeInfoText; /* 路线规划信息提示View */
        private TextView routeNumText; /* 路线数量显示View */
        private TextView nodeNumText; /* 途经点数量显示View */
        private Button naviBtn; /* 开始路线导航Button */
        private ProgressBar progressBar; /* 路线规划请求等待Pbgress */
        private View routeInfoView; /* 路线View */
        private View routeBtnView; /* 路线方式按钮View */
        private View pointInfoView; /* 选择地点详情View */
        private View pointInfoDetail; /* 地点详情按钮 */
        private TextView pointInfoText;/* 地点信息提示Text */

        /**
         * Kept after each successful search so routeChangeClick can draw another path of the same
         * result without a new query.
         */
        private BusRouteResult busRouteRes; /* 公交路线规划结果对象 */
        private DriveRouteResult driveRouteRes; /* 驾车路线规划结果对象 */
        private WalkRouteResult walkRouteRes; /* 步行路径规划结果对象 */

        /**
         * Position within the steps of the path shown; set to 0 when a result arrives or the route
         * changes, and -1 before any result, which makes nodeClick return early.
         */
        private int nodeIndex = -1; /* 路径规划途经点索引 */
        /**
         * The path currently drawn for each mode; nodeClick reads the one that matches routeType.
         */
        private WalkPath walkPath = null; /* 步行路线对象 */
        private DrivePath drivePath = null; /* 驾车行驶路线对象 */
        private BusPath busPath = null; /* 公交路线对象 */
        private BusRouteOverlay busRouteOverlay = null; /* 公交线路规划覆盖物 */
        private DrivingRouteOverlay drivingRouteOverlay = null; /* 驾车线路规划覆盖物 */
        private WalkRouteOverlay walkRouteOverlay = null; /* 步行线路规划覆盖物 */
        private TextView popupText = null; /* 下方信息提示气泡 */
        private View viewCache = null; /* 气泡view */
        /**
         * Which path of the stored result is drawn; the overlay constructors read it directly, so
         * it must be set before an overlay is built. Stays -1 until the first route result
         * arrives.
         */
        private int routeIndex = -1; /* 路线方案的record */
        /**
         * isRequest asks setupLocation to move the camera to the next fix; while isFirstLoc is
         * also true that move starts one reverse-geocode, and a successful reply clears both
         * flags.
         */
        private boolean isRequest = false; /* 是否请求定位到用户当前位置 */
        private boolean isFirstLoc = true; /* 是否请求第一次定位到用户当前位置 */
        /**
         * -1 means the screen was opened without a chat; the confirm button then plans a route
         * here instead of returning the point to ChatMapActivity.
         */
        private int chatType = -1; /* 聊天群类型 */
        /**
         * Set before a new search or route switch so the next overlay zooms to fit the whole path;
         * cleared after that zoom so redraws keep the camera where the user left it.
         */
        private boolean showRouteZoom = true; /* 是否展示路线的全览图 */
        /**
         * Comes from the intent and may be replaced by the first reverse-geocode; bus queries need
         * it, and confirming a destination is refused while it is null.
         */
        private String myCity = null; /* 应用用户所在城市 */
        private boolean isOver = false; /* Activity是否销毁 */
        private int mapType = 1; /* 地图模式 */
        private boolean trafficEnabled = false; /* 默认不开启实时交通状况 */
        /**
         * Created in onCreate; its listener is attached in onResume and detached in onPause, so it
         * only receives events while the screen is in front.
         */
        private NaviController naviController;
        private AMapNavi mAmapNavi;
        private String keyword;
        /**
         * Page number sent with the POI query, read from the intent extra poiIndex.
         */
        private int poiPageIndex;
        /**
         * Current page of POI results; marker indexes from poiOverlay point into this list, so
         * both must come from the same result.
         */
        private ArrayList<PoiItem> poiItems;

        /**
         * Overlay of the current POI page; getPoiIndex on it returns -1 for markers it did not
         * add, which the marker listener uses to ignore other markers.
         */
        private PoiOverlay poiOverlay;
        /**
         * Search center from the intent extra point, whose element 0 is latitude and element 1
         * longitude; it also seeds myPoint before any fix.
         */
        private LatLonPoint lp;
        private String chattingId;
        /**
         * tempMarker is the POI last picked by a marker click and is the navigation target;
         * currentMarker is the confirmed route destination; detailMarker receives the fetched
         * detail snippet; routeNodeMarker marks the step being viewed; locationMarker marks the
         * search center.
         */
        private Marker locationMarker, currentMarker, tempMarker, detailMarker,
                        routeNodeMarker;
        /**
         * Start point for route planning and navigation: the search center until the first
         * location fix, then the latest fix.
         */
        private LatLonPoint myPoint;
        /**
         * Kept so onPoiSearched can drop replies whose query differs from the latest one.
         */
        private PoiSearch.Query query;
        private PoiResult poiResult;

        /**
         * Reads the launch extras, builds the map, views, location, search and navigation helpers,
         * starts the POI search and marks the search center. The extras are read first because
         * searchPoi and myPoint use lp, and setupAMap runs before the marker is added because it
         * assigns aMap.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_poi_map);
                mapView = (MapView) this.findViewById(R.id.bmapsView);
                mapView.onCreate(savedInstanceState);// 此方法必须调用

                // 获取传递过来的点对象
                Bundle bundle = getIntent().getExtras();
                // Element 0 is latitude and element 1 longitude, the same order onClick uses when
                // it packs this key for other screens.
                double[] point = bundle.getDoubleArray("point");
                lp = new LatLonPoint(point[0], point[1]);
                keyword = bundle.getString("poiKeyword");
                poiPageIndex = bundle.getInt("poiIndex");
                myCity = bundle.getString("city");
                chattingId = bundle.getString("chatId");
                // A missing chatType falls back to -1, the no-chat mode.
                chatType = bundle.getInt("chatType", -1);

                // Until a location fix arrives, routes and navigation start at the search center.
                myPoint = lp;
                setupAMap();
                initViews();
                initLocClient();
                initSearch();
                searchPoi();
                naviController = new NaviController(this);
                naviController.init();

                // anchor(0.5f, 1) pins the bottom middle of the icon to the point, so the marker
                // tip sits on the search center.
                locationMarker = aMap
                                .addMarker(new MarkerOptions()
                                                .anchor(0.5f, 1)
                                                .icon(BitmapDescriptorFactory
                                                                .fromResource(R.drawable.map_marker))
                                                .position(new LatLng(lp
                                                                .getLatitude(), lp.getLongitude()))
                                                .title("搜索位置，查其周边"));

        }

        /**
         * Queries POIs for keyword, 10 per page, at page poiPageIndex, bounded by a circle of
         * radius 2000 around lp; the reply arrives in onPoiSearched. A fresh PoiSearch is made on
         * each call and is also the one used for detail lookups, so doSearchPoiDetail does nothing
         * until this has run with a non-null lp.
         */
        public void searchPoi() {
                query = new PoiSearch.Query(keyword, null, "");
                query.setPageSize(10);
                query.setPageNum(poiPageIndex);
                query.setLimitDiscount(false);// 是否限制返回优惠信息的POI
                query.setLimitGroupbuy(false);// 是否限制返回团购信息的POI
                if (lp != null) {
                        poiSearch = new PoiSearch(this, query);
                        poiSearch.setOnPoiSearchListener(this);
                        poiSearch.setBound(new PoiSearch.SearchBound(lp, 2000,
                                        true));
                        poiSearch.searchPOIAsyn();
                }
        }

        /* 定位 */
        private void initLocClient() {
                // Reuses an existing manager; otherwise obtains one for this activity, as
                // stopLocation leaves the field null.
                if (aMapLocManager == null) {
                        aMapLocManager = LocationManagerProxy
                                        .getInstance(PoiMapActivity.this);
                }
                // Network-based updates with 2000 and 10 as the minimum time and distance between
                // fixes; each fix reaches onLocationChanged(AMapLocation).
                aMapLocManager.requestLocationUpdates(
                                LocationProviderProxy.AMapNetwork, 2000, 10,
                                PoiMapActivity.this);

        }

        /**
         * Binds every control, sends clicks to this activity or to the three listeners below, and
         * hides the route and point panels until a POI is picked or confirmed.
         */
        private void initViews() {
                // 标题条所有view
                requestLocBtn = (ImageView) findViewById(R.id.btn_loc);
                // 点的信息显示view
                pointInfoView = findViewById(R.id.view_point_info);
                pointInfoText = (TextView) findViewById(R.id.txt_point);
                pointInfoDetail = findViewById(R.id.btn_detail);
                searchPoiBtn = (Button) findViewById(R.id.btn_search_poi);
                confirmPointBtn = (Button) findViewById(R.id.btn_confirm_point);
                titleText = (TextView) findViewById(R.id.titleText);
                routeBtnView = findViewById(R.id.routeBtnLayout);
                // 获取多种路线显示view
                driveBtn = (ImageView) findViewById(R.id.btn_drive);
                transitBtn = (ImageView) findViewById(R.id.btn_transit);
                walkBtn = (ImageView) findViewById(R.id.btn_walk);
                naviBtn = (Button) findViewById(R.id.btn_navi);
                routeInfoView = findViewById(R.id.view_route_info);
                prevRouteBtn = (ImageView) findViewById(R.id.btn_prev_route);
                nextRouteBtn = (ImageView) findViewById(R.id.btn_next_route);
                prevNodeBtn = (ImageView) findViewById(R.id.btn_prev_node);
                nextNodeBtn = (ImageView) findViewById(R.id.btn_next_node);
                routeInfoText = (TextView) findViewById(R.id.text_route_info);
                progressBar = (ProgressBar) findViewById(R.id.progressBar);
                routeNumText = (TextView) findViewById(R.id.text_route_num);
                nodeNumText = (TextView) findViewById(R.id.text_node_num);
                titleText.setText("周边地图");
                backBtn = (Button) findViewById(R.id.backBtn);
                backBtn.setOnClickListener(this);
                requestLocBtn.setOnClickListener(this);
                searchPoiBtn.setOnClickListener(this);
                confirmPointBtn.setOnClickListener(this);
                pointInfoView.setOnClickListener(this);
                driveBtn.setOnClickListener(routeClickListener);
                transitBtn.setOnClickListener(routeClickListener);
                walkBtn.setOnClickListener(routeClickListener);
                naviBtn.setOnClickListener(naviClickListener);
                prevRouteBtn.setOnClickListener(this);
                nextRouteBtn.setOnClickListener(this);
                prevNodeBtn.setOnClickListener(nodeClickListener);
                nextNodeBtn.setOnClickListener(nodeClickListener);
                // Without a chat the confirm button starts route planning, so its label changes to
                // match.
                if (chatType == -1) {
                        confirmPointBtn.setText("去这儿");
                }
                // 初始化View
                routeInfoView.setVisibility(View.GONE);
                pointInfoView.setVisibility(View.GONE);
                routeBtnView.setVisibility(View.GONE);
                naviBtn.setVisibility(View.INVISIBLE);
                routeInfoText.setVisibility(View.GONE);
                // Highlights the drive icon to match the default routeType.
                setCurrentScroll(selection);
        }

        /* 点击搜索路线时触发事件 */
        View.OnClickListener routeClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        // Forces the new route to be zoomed to fit; searchButtonProcess must run
                        // before route() because route() switches on the routeType it sets.
                        showRouteZoom = true;
                        searchButtonProcess(v);
                        route();
                }
        };

        /* 点击导航时触发事件 */
        View.OnClickListener naviClickListener = new View.OnClickListener() {
                // Navigates from myPoint to the picked POI marker and does nothing when none is
                // picked. After confirmation tempMarker still holds the destination, since a map
                // tap clears it only while currentMarker is null.
                @Override
                public void onClick(View v) {
                        if (tempMarker != null) {
                                // The navigation method passed to the navigation controller is WALK_NAVI_METHOD
                                // only for the walking selection (selection 2); bus and drive both
                                // send DRIVER_NAVI_METHOD.
                                int naviMethod = NaviController.DRIVER_NAVI_METHOD;
                                if (selection == 2) {
                                        naviMethod = NaviController.WALK_NAVI_METHOD;
                                }
                                NaviLatLng startPoint = new NaviLatLng(
                                                myPoint.getLatitude(),
                                                myPoint.getLongitude());
                                NaviLatLng endPoint = new NaviLatLng(tempMarker
                                                .getPosition().latitude,
                                                tempMarker.getPosition().longitude);
                                naviController.calculateRoute(startPoint,
                                                endPoint, naviMethod);
                        }
                }
        };

        /* 点击导航节点触发事件 */
        View.OnClickListener nodeClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                        // Delegates to nodeClick, which tells the previous and next buttons apart
                        // by comparing v.
                        nodeClick(v);
                }
        };

        /* 设置为不同模式的地图时，使用setupAMap处理一些公共变量和事件 */
        private void setupAMap() {
                // 初始化AMap地图对象
                if (aMap == null) {
                        // Fetched once; later calls reuse aMap and only register the listeners
                        // below again.
                        aMap = mapView.getMap();
                        // 设置logo位置
                        mUiSettings = aMap.getUiSettings();
                        mUiSettings.setLogoPosition(AMapOptions.LOGO_POSITION_BOTTOM_CENTER);
                        mUiSettings.setZoomControlsEnabled(false);
                }
                aMap.setMyLocationEnabled(true); // 显示定位层并且可以触发定位,默认是false
                // 设置任意点击事件。
                aMap.setOnMapClickListener(new AMap.OnMapClickListener() {

                        @Override
                        public void onMapClick(LatLng point) {
                                // A tap on empty map closes the point panel and the detail info
                                // window; before a destination is confirmed it also drops the
                                // pick, so navigation has no target.
                                pointInfoView.setVisibility(View.GONE);
                                if (detailMarker != null) {
                                        detailMarker.hideInfoWindow();
                                }
                                if (currentMarker == null) {
                                        naviBtn.setVisibility(View.INVISIBLE);
                                        tempMarker = null;
                                }
                        }
                });

                // 设置任意点击标注。
                aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {

                        @Override
                        public boolean onMarkerClick(Marker marker) {
                                // Every marker's info window is toggled, but only markers the POI
                                // overlay knows go on to select a POI; the search center and route
                                // markers are only toggled.
                                if (marker.isInfoWindowShown()) {
                                        marker.hideInfoWindow();
                                } else {
                                        marker.showInfoWindow();
                                }
                                // 有周边搜索结果时显示所点地点的信息
                                if (poiOverlay != null && poiItems != null
                                                && poiItems.size() > 0
                                                && poiOverlay.getPoiIndex(marker) >= 0) {
                                        detailMarker = marker;
                                        // index is the marker's position in poiItems; the panel
                                        // counts from 1, so index 0 reads as "1." followed by the
                                        // title.
                                        int index = poiOverlay
                                                        .getPoiIndex(detailMarker);
                                        PoiItem poiItem = poiItems.get(index);
                                        tempMarker = marker;
                                        naviBtn.setVisibility(View.VISIBLE);
                                        pointInfoText.setText((index + 1) + "."
                                                        + poiItem.getTitle());
                                        pointInfoView.setVisibility(View.VISIBLE);
                                        pointInfoDetail
                                                        .setVisibility(View.INVISIBLE);
                                        // Centers the camera on the POI without changing the zoom.
                                        aMap.animateCamera(CameraUpdateFactory
                                                        .newLatLng(AMapUtil
                                                                        .convertToLatLng(poiItem
                                                                                        .getLatLonPoint())));
                                        // Starts the detail lookup whose reply
                                        // onPoiItemDetailSearched writes into detailMarker's
                                        // snippet.
                                        doSearchPoiDetail(poiItems.get(
                                                        poiOverlay.getPoiIndex(marker)).getPoiId());
                                }
                                return false;
                        }

                });
        }

        /* 搜索返回结果处理事件 */
        private void initSearch() {
                // Creates the reverse-geocoder and the route searcher and attaches their
                // listeners; both must exist before setupLocation or route() sends a query.
                geocodeSearch = new GeocodeSearch(this);
                routeSearch = new RouteSearch(this);
                geocodeSearch
                                .setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                                        /* 根据经纬度实现反编码 */
                                        @Override
                                        public void onRegeocodeSearched(
                                                        RegeocodeResult result, int rCode) {
                                                // Result code 0 is treated as success; 27 shows the
                                                // network-error message and 32 the key-error
                                                // message, and any other code shows nothing. The
                                                // route and POI callbacks below use the same scheme.
                                                if (rCode == 0) {
                                                        if (result != null
                                                                        && result.getRegeocodeAddress() != null
                                                                        && result.getRegeocodeAddress()
                                                                                        .getFormatAddress() != null) {
                                                                if (isFirstLoc) { // 首次第一次定位到应用用户所在城市
                                                                        myCity = result.getRegeocodeAddress()
                                                                                        .getCity();
                                                                        // Clearing both flags ends the one-time geocode;
                                                                        // later fixes no longer move the camera until the
                                                                        // locate button sets isRequest again.
                                                                        isRequest = false;
                                                                        isFirstLoc = false;
                                                                }

                                                        } else {
                                                                UIHelper.toast(
                                                                                PoiMapActivity.this,
                                                                                R.string.no_result);
                                                        }
                                                } else if (rCode == 27) {
                                                        UIHelper.toast(
                                                                        PoiMapActivity.this,
                                                                        R.string.error_network);
                                                } else if (rCode == 32) {
                                                        UIHelper.toast(
                                                                        PoiMapActivity.this,
                                                                        R.string.error_key);
                                                }
                                        }

                                        // Forward geocoding is never requested here, so this
                                        // callback stays empty.
                                        @Override
                                        public void onGeocodeSearched(
                                                        GeocodeResult result, int rCode) {
                                        }
                                });

                routeSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
                        /* 步行路线搜索返回结果处理事件 */
                        @Override
                        public void onWalkRouteSearched(WalkRouteResult result,
                                        int rCode) {
                                // Each route callback hides the spinner route() showed, stores a
                                // non-empty result, resets both indexes to the first path and
                                // first step, and draws that path.
                                progressBar.setVisibility(View.INVISIBLE);
                                if (rCode == 0) {
                                        if (result != null
                                                        && result.getPaths() != null
                                                        && result.getPaths().size() > 0) {
                                                walkRouteRes = result;
                                                nodeIndex = 0; /*
                                                                * 要展示的节点
                                                                */
                                                routeIndex = 0; /*
                                                                 * 要展示的路线方案
                                                                 */
                                                routeInfoView
                                                                .setVisibility(View.VISIBLE);
                                                setWalkingRouteOverlay();
                                        } else {
                                                // A success with no paths only shows the no-result
                                                // message; any overlay already drawn stays on the
                                                // map.
                                                UIHelper.toast(PoiMapActivity.this,
                                                                R.string.no_result);
                                        }
                                } else if (rCode == 27) {
                                        UIHelper.toast(PoiMapActivity.this,
                                                        R.string.error_network);
                                } else if (rCode == 32) {
                                        UIHelper.toast(PoiMapActivity.this,
                                                        R.string.error_key);
                                }
                        }

                        /* 驾车路线搜索返回结果处理事件 */
                        @Override
                        public void onDriveRouteSearched(DriveRouteResult result,
                                        int rCode) {
                                progressBar.setVisibility(View.INVISIBLE);
                                if (rCode == 0) {
                                        if (result != null
                                                        && result.getPaths() != null
                                                        && result.getPaths().size() > 0) {
                                                // The result must be stored in the field before
                                                // drawing, because setDrivingRouteOverlay and
                                                // routeChangeClick read the field rather than the
                                                // callback argument.
                                                driveRouteRes = result;
                                                nodeIndex = 0;
                                                routeIndex = 0;
                                                routeInfoView
                                                                .setVisibility(View.VISIBLE);
                                                setDrivingRouteOverlay();

                                        } else {
                                                UIHelper.toast(PoiMapActivity.this, R.string.no_result);
                                        }
                                } else if (rCode == 27) {
                                        UIHelper.toast(PoiMapActivity.this, R.string.error_network);
                                } else if (rCode == 32) {
                                        UIHelper.toast(PoiMapActivity.this, R.string.error_key);
                                }
                        }

                        /* 公交路线搜索返回结果处理事件 */
                        @Override
                        public void onBusRouteSearched(BusRouteResult result,
                                        int rCode) {
                                progressBar.setVisibility(View.INVISIBLE);
                                if (rCode == 0) {
                                        if (result != null
                                                        && result.getPaths() != null
                                                        && result.getPaths().size() > 0) {
                                                // Same order as the other modes: store, reset both
                                                // indexes, show the panel, then draw the first bus
                                                // path.
                                                busRouteRes = result;
                                                nodeIndex = 0;
                                                routeIndex = 0;
                                                routeInfoView
                                                                .setVisibility(View.VISIBLE);
                                                setBusRouteOverlay();
                                        } else {
                                                UIHelper.toast(PoiMapActivity.this, R.string.no_result);
                                        }
                                } else if (rCode == 27) {
                                        UIHelper.toast(PoiMapActivity.this, R.string.error_network);
                                } else if (rCode == 32) {
                                        UIHelper.toast(PoiMapActivity.this, R.string.error_key);
                                }
                        }
                });

        }

        /**
         * Skipped when no POI search exists yet or the id is null; the reply arrives in
         * onPoiItemDetailSearched.
         */
        public void doSearchPoiDetail(String id) {
                if (poiSearch != null && id != null) {
                        poiSearch.searchPOIDetailAsyn(id);
                }
        }

        @Override
        public void onPoiItemDetailSearched(PoiItemDetail item, int rCode) {
                if (rCode == 0) {
                        if (item != null) {
                                // 判断是否为周边view的详情bar
                                if (detailMarker != null) {
                                        // Starts from the snippet returned with the detail, to
                                        // which offer lines may be added.
                                        StringBuffer sbuBuffer = new StringBuffer(
                                                        item.getSnippet());

                                        // Because && binds tighter than ||, this reads as: has
                                        // group-buy offers, or has discounts. Only the first entry
                                        // of each list is appended; with neither, the text is
                                        // rebuilt as address, phone and type lines.
                                        if (item.getGroupbuys() != null
                                                        && item.getGroupbuys()
                                                                        .size() > 0
                                                        || item.getDiscounts() != null
                                                        && item.getDiscounts()
                                                                        .size() > 0) {
                                                if (item.getGroupbuys() != null
                                                                && item.getGroupbuys()
                                                                                .size() > 0) {
                                                        sbuBuffer
                                                                        .append("\n团购："
                                                                                        + item.getGroupbuys()
                                                                                                        .get(0)
                                                                                                        .getDetail());
                                                }
                                                if (item.getDiscounts() != null
                                                                && item.getDiscounts()
                                                                                .size() > 0) {
                                                        sbuBuffer
                                                                        .append("\n优惠："
                                                                                        + item.getDiscounts()
                                                                                                        .get(0)
                                                                                                        .getDetail());
                                                }
                                        } else {
                                                sbuBuffer = new StringBuffer("地址："
                                                                + item.getSnippet() + "\n电话："
                                                                + item.getTel() + "\n类型："
                                                                + item.getTypeDes());
                                        }
                                        // Deep information is added only when the item has a deep
                                        // type; the marker snippet gets the text either way.
                                        if (item.getDeepType() != null) {
                                                sbuBuffer = getDeepInfo(item,
                                                                sbuBuffer);
                                        }
                                        // Only detailMarker's snippet changes; the marker itself
                                        // and the point panel stay as they are.
                                        detailMarker.setSnippet(sbuBuffer
                                                        .toString());
                                }
                        } else {
                                UIHelper.toast(PoiMapActivity.this,
                                                R.string.no_result);
                        }
                } else if (rCode == 27) {
                        UIHelper.toast(PoiMapActivity.this,
                                        R.string.error_network);
                } else if (rCode == 32) {
                        UIHelper.toast(PoiMapActivity.this, R.string.error_key);
                }
        }

        /**
         * Handles the keyword search started by searchPoi: a reply for the latest query replaces
         * poiItems, and a non-empty page is drawn as an overlay with the camera at zoom 18 on the
         * first POI. An empty page changes nothing on the map.
         */
        public void onPoiSearched(PoiResult result, int rCode) {
                if (rCode == 0) {
                        if (result != null && result.getQuery() != null) {// 搜索POI的结果
                                // Replies for an older query object are ignored, so a slow earlier
                                // search cannot replace newer results.
                                if (result.getQuery().equals(query)) {// 是否是同一条
                                        poiResult = result;
                                        poiItems = poiResult.getPois();// 取得当前页的poiitem数据
                                        Log.i(TAG, "poiItems:" + poiItems);
                                        if (poiItems.size() != 0) {
                                                // Each accepted reply builds a new overlay whose
                                                // marker indexes match positions in this poiItems.
                                                poiOverlay = new PoiOverlay(aMap,
                                                                poiItems);
                                                poiOverlay.addToMap();
                                                aMap.animateCamera(CameraUpdateFactory
                                                                .newLatLngZoom(
                                                                                AMapUtil.convertToLatLng(poiItems
                                                                                                .get(0).getLatLonPoint()),
                                                                                18));
                                        }
                                }
                        } else {
                                UIHelper.toast(PoiMapActivity.this, R.string.no_result);
                        }
                } else if (rCode == 27) {
                        UIHelper.toast(PoiMapActivity.this, R.string.error_network);
                } else if (rCode == 32) {
                        UIHelper.toast(PoiMapActivity.this, R.string.error_key);
                }

        }

        /* 移除路线节点标注 */
        private void removeNodeMarker() {
                // Hides the info window before removing the marker so no window stays open for a
                // marker that is gone.
                if (routeNodeMarker != null) {
                        routeNodeMarker.hideInfoWindow();
                        routeNodeMarker.remove();
                }
        }

        /* 循环查看路线节点 */
        public void nodeClick(View v) {
                viewCache = getLayoutInflater().inflate(
                                R.layout.custom_text_view, null);
                popupText = (TextView) viewCache.findViewById(R.id.textcache);
                // Walking and driving steps are marked at the first point of their polyline and
                // titled with the step instruction.
                if (routeType == ROUTE_TYPE.WALK) {
                        if (nodeIndex < 0 || walkPath == null
                                        || nodeIndex >= walkPath.getSteps().size()) {
                                return;
                        }
                        if (prevNodeBtn.equals(v) && nodeIndex > 0) {
                                nodeIndex--;
                        }
                        if (nextNodeBtn.equals(v)
                                        && nodeIndex < walkPath.getSteps().size() - 1) {
                                nodeIndex++;
                        }
                        removeNodeMarker();
                        WalkStep step = walkPath.getSteps().get(nodeIndex);
                        CameraUpdate u = CameraUpdateFactory.newLatLngZoom(
                                        AMapUtil.convertToLatLng(step.getPolyline().get(0)), 18);
                        aMap.animateCamera(u);

                        routeNodeMarker = aMap.addMarker(new MarkerOptions()
                                        .anchor(0.5f, 1)
                                        .position(
                                                        AMapUtil.convertToLatLng(step
                                                                        .getPolyline().get(0)))
                                        .title(step.getInstruction()));
                        routeNodeMarker.showInfoWindow();
                }
                if (routeType == ROUTE_TYPE.DRIVE) {
                        if (nodeIndex < 0 || drivePath == null
                                        || nodeIndex >= drivePath.getSteps().size()) {
                                return;
                        }
                        if (prevNodeBtn.equals(v) && nodeIndex > 0) {
                                nodeIndex--;
                        }
                        if (nextNodeBtn.equals(v)
                                        && nodeIndex < drivePath.getSteps().size() - 1) {
                                nodeIndex++;
                        }
                        removeNodeMarker();
                        DriveStep step = drivePath.getSteps().get(nodeIndex);
                        CameraUpdate u = CameraUpdateFactory.newLatLngZoom(
                                        AMapUtil.convertToLatLng(step.getPolyline().get(0)), 18);
                        aMap.animateCamera(u);
                        routeNodeMarker = aMap.addMarker(new MarkerOptions()
                                        .anchor(0.5f, 1)
                                        .position(
                                                        AMapUtil.convertToLatLng(step
                                                                        .getPolyline().get(0)))
                                        .title(step.getInstruction()));
                        routeNodeMarker.showInfoWindow();
                }

                if (routeType == ROUTE_TYPE.BUS) {
                        if (nodeIndex < 0 || busPath == null
                                        || nodeIndex >= busPath.getSteps().size()) {
                                return;
                        }
                        if (prevNodeBtn.equals(v) && nodeIndex > 0) {
                                nodeIndex--;
                        }
                        if (nextNodeBtn.equals(v)
                                        && nodeIndex < busPath.getSteps().size() - 1) {
                                nodeIndex++;
                        }
                        removeNodeMarker();
                        BusStep step = busPath.getSteps().get(nodeIndex);
                        LatLng nodePoint = null;
                        String title = null;
                        // A bus step is marked at its departure station and titled with the line
                        // name; a step with no line but a walk is marked at the walk's origin with
                        // the walk's first instruction.
                        if (step.getBusLine() != null) {
                                nodePoint = AMapUtil.convertToLatLng(step.getBusLine()
                                                .getDepartureBusStation()
                                                .getLatLonPoint());
                                title = step.getBusLine().getBusLineName();
                        } else if (step.getWalk() != null) {
                                nodePoint = AMapUtil.convertToLatLng(step.getWalk()
                                                .getOrigin());
                                title = step.getWalk().getSteps().get(0)
                                                .getInstruction();
                        }
                        CameraUpdate u = CameraUpdateFactory.newLatLngZoom(
                                        nodePoint, 18);
                        aMap.animateCamera(u);
                        routeNodeMarker = aMap.addMarker(new MarkerOptions()
                                        .anchor(0.5f, 1).position(nodePoint)
                                        .title(title));
                        routeNodeMarker.showInfoWindow();
                }
                // The label counts from 1, so nodeIndex 0 reads 节点1.
                nodeNumText.setText("节点" + (nodeIndex + 1));
        }

        /* 循环查看路线 */
        private void routeChangeClick(View v) {
                // Switching paths restarts step viewing at the first step and zooms to fit the new
                // path.
                nodeIndex = 0;
                showRouteZoom = true;
                if (routeType == ROUTE_TYPE.DRIVE) { /* 切换驾车汽车路线 */
                        // The guard also returns when no result exists yet, while routeIndex is
                        // -1. With 3 paths, next moves 0 to 1 to 2 and then stays at 2; prev stops
                        // at 0.
                        if (routeIndex < 0 || driveRouteRes == null
                                        || routeIndex >= driveRouteRes.getPaths().size()) {
                                return;
                        }
                        if (prevRouteBtn.equals(v) && routeIndex > 0) {
                                routeIndex--;
                        }
                        if (nextRouteBtn.equals(v)
                                        && routeIndex < driveRouteRes.getPaths().size() - 1) {
                                routeIndex++;
                        }
                        // Redraws with the new routeIndex, which the overlay constructor reads.
                        setDrivingRouteOverlay();
                }
                if (routeType == ROUTE_TYPE.WALK) { /* 切换徒步路线 */
                        if (routeIndex < 0 || walkRouteRes == null
                                        || routeIndex >= walkRouteRes.getPaths().size()) {
                                return;
                        }
                        if (prevRouteBtn.equals(v) && routeIndex > 0) {
                                routeIndex--;
                        }
                        if (nextRouteBtn.equals(v)
                                        && routeIndex < walkRouteRes.getPaths().size() - 1) {
                                routeIndex++;
                        }
                        setWalkingRouteOverlay();
                }
                if (routeType == ROUTE_TYPE.BUS) { /* 切换公交路线 */
                        if (routeIndex < 0 || busRouteRes == null
                                        || routeIndex >= busRouteRes.getPaths().size()) {
                                return;
                        }
                        if (prevRouteBtn.equals(v) && routeIndex > 0) {
                                routeIndex--;
                        }
                        if (nextRouteBtn.equals(v)
                                        && routeIndex < busRouteRes.getPaths().size() - 1) {
                                routeIndex++;
                        }
                        setBusRouteOverlay();
                }
        }

        /* 选择路线搜索方式,默认驾车路线规划 */
        private void searchButtonProcess(View v) {
                // A tap on any other view leaves routeType and selection unchanged; the icons are
                // refreshed either way.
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

        /* 按条件进行路线规划 */
        private void route() {
                // Plans from myPoint to currentMarker asynchronously; the reply arrives in the
                // matching initSearch callback, which hides the spinner shown here. currentMarker
                // is set on confirmation before the first call, and the route buttons only appear
                // after it.
                RouteSearch.FromAndTo ft = new RouteSearch.FromAndTo(myPoint,
                                AMapUtil.convertToLatLonPoint(currentMarker.getPosition()));
                // The old info line is hidden until a new result draws it again.
                routeInfoText.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                Log.i(TAG, "myCity:" + myCity);
                switch (routeType) {
                        case BUS:
                                RouteSearch.BusRouteQuery busQuery = new RouteSearch.BusRouteQuery(
                                                ft, RouteSearch.BusDefault, myCity, 0); // 第一个参数表示路径规划的起点和终点，第二个参数表示公交查询模式，第三个参数表示公交查询城市，第四个参数表示是否计算夜班车，0表示不计算
                                routeSearch.calculateBusRouteAsyn(busQuery);// 异步路径规划公交模式查询
                                break;
                        case DRIVE:
                                RouteSearch.DriveRouteQuery driveQuery = new RouteSearch.DriveRouteQuery(
                                                ft, RouteSearch.DrivingDefault, null,
                                                null, ""); // 第一个参数表示路径规划的起点和终点，第二个参数表示驾车模式，第三个参数表示途经点，第四个参数表示避让区域，第五个参数表示避让道路
                                routeSearch.calculateDriveRouteAsyn(driveQuery);// 异步路径规划驾车模式查询
                                break;
                        case WALK:
                                RouteSearch.WalkRouteQuery walkQuery = new RouteSearch.WalkRouteQuery(
                                                ft, RouteSearch.WalkDefault); // 第一个参数表示路径规划的起点和终点，第二个参数表示步行模式
                                routeSearch.calculateWalkRouteAsyn(walkQuery);// 异步路径规划步行模式查询
                                break;
                        default:
                                break;
                }
        }

        /* 根据所选路线方式更换顶部路线按钮图片资源 */
        private void setCurrentScroll(int selection) {
                // Exactly one icon gets its selected image for 0 transit, 1 drive or 2 walk; any
                // other value shows all three unselected.
                transitBtn
                                .setImageResource(selection == 0 ? R.drawable.map_top_transit_selected_icon
                                                : R.drawable.map_top_transit_icon);
                driveBtn.setImageResource(selection == 1 ? R.drawable.map_top_drive_selected_icon
                                : R.drawable.map_top_drive_icon);
                walkBtn.setImageResource(selection == 2 ? R.drawable.map_top_walk_selected_icon
                                : R.drawable.map_top_walk_icon);

        }

        /* 设置步行路线覆盖物 */
        private void setWalkingRouteOverlay() {
                // Replaces the drawn route with walking path routeIndex: removes the previous
                // overlay and node marker, builds the start and end icons, draws, zooms once if
                // asked, then writes distance and duration. walkRouteRes must be set and
                // routeIndex valid before the call.
                if (routeOverlay != null) {
                        routeOverlay.removeFromMap();
                }
                removeNodeMarker();
                // The start icon is the current user's avatar rendered in the marker layout; the
                // end icon is a plain drawable.
                Bitmap stMarker = getMarkerBitmap(App.getUid());
                Bitmap endMarker = getMarkerBitmap(R.drawable.map_route_end_icon);
                // walkPath is what nodeClick steps through, so it must follow routeIndex.
                walkPath = walkRouteRes.getPaths().get(routeIndex);
                WalkRouteOverlay walkRouteOverlay = new MyWalkingRouteOverlay(this,
                                aMap, walkRouteRes, stMarker, endMarker);
                routeOverlay = walkRouteOverlay;
                walkRouteOverlay.addToMap();
                if (showRouteZoom) { // 刚开始规划路线时，展示整个路线的全览图/初始化路线路线概览图
                        walkRouteOverlay.zoomToSpan();
                        showRouteZoom = false;
                }
                // 获取步行路线的信息
                StringBuffer info = new StringBuffer();
                info.append("约");
                // Distance is divided by 1000 to read in kilometres: 2500 becomes 2.5.
                info.append(walkPath.getDistance() / 1000.0f);
                info.append("公里/");
                // Duration is cast to int before formatting.
                info.append(TimeUtils.getDisplayDuration((int) walkPath
                                .getDuration()));
                routeInfoText.setText(info.toString());
                routeNumText.setText("路线" + (routeIndex + 1));
                // Resets the node label, since no step is marked after a redraw.
                nodeNumText.setText("节点");
                routeInfoText.setVisibility(View.VISIBLE);
        }

        /* 设置驾车路线覆盖物 */
        private void setDrivingRouteOverlay() {
                // Same sequence as the walking version; here the info text has no leading 约.
                if (routeOverlay != null) {
                        routeOverlay.removeFromMap();
                }
                removeNodeMarker();
                Bitmap stMarker = getMarkerBitmap(App.getUid());
                Bitmap endMarker = getMarkerBitmap(R.drawable.map_route_end_icon);
                // drivePath is what nodeClick steps through in driving mode.
                drivePath = driveRouteRes.getPaths().get(routeIndex);
                DrivingRouteOverlay drivingRouteOverlay = new MyDrivingRouteOverlay(
                                this, aMap, driveRouteRes, stMarker, endMarker);
                routeOverlay = drivingRouteOverlay;
                drivingRouteOverlay.addToMap();
                if (showRouteZoom) {
                        drivingRouteOverlay.zoomToSpan();
                        showRouteZoom = false;
                }
                StringBuffer info = new StringBuffer();
                info.append(drivePath.getDistance() / 1000.0f);
                info.append("公里/");
                info.append(TimeUtils.getDisplayDuration((int) drivePath
                                .getDuration()));
                routeInfoText.setText(info.toString());
                routeNumText.setText("路线" + (routeIndex + 1));
                nodeNumText.setText("节点");
                routeInfoText.setVisibility(View.VISIBLE);
        }

        /* 设置公交线路覆盖物 */
        private void setBusRouteOverlay() {
                if (routeOverlay != null) {
                        routeOverlay.removeFromMap();
                }
                removeNodeMarker();
                Bitmap stMarker = getMarkerBitmap(App.getUid());
                Bitmap endMarker = getMarkerBitmap(R.drawable.map_route_end_icon);
                BusRouteOverlay busRouteOverlay = new MyBusRouteOverlay(this,
                                aMap, busRouteRes, stMarker, endMarker);
                routeOverlay = busRouteOverlay;
                // busPath is taken after the overlay is built; the overlay reads routeIndex
                // itself, so both refer to the same path.
                busPath = busRouteRes.getPaths().get(routeIndex);
                busRouteOverlay.addToMap();
                if (showRouteZoom) {
                        busRouteOverlay.zoomToSpan();
                        showRouteZoom = false;
                }
                // The summary joins the bus line names in order with "-", skipping steps without a
                // line: steps line A, walk, line B give "A-B".
                int size = busPath.getSteps().size(); /* 路段个数 */
                StringBuffer info = new StringBuffer();
                for (int i = 0; i < size; i++) {
                        RouteBusLineItem busline = busPath.getSteps().get(i)
                                        .getBusLine();
                        if (busline == null) {
                                continue;
                        }
                        // The empty branch skips the separator before the first name.
                        if (info.length() == 0)
                                ;
                        else
                                info.append("-");
                        info.append(busline.getBusLineName());
                }
                routeInfoText.setText(info.toString());
                routeNumText.setText("路线" + (routeIndex + 1));
                nodeNumText.setText("节点");
                routeInfoText.setVisibility(View.VISIBLE);
        }

        /* 设置自定义步行线路覆盖物 */
        public class MyWalkingRouteOverlay extends WalkRouteOverlay {
                /**
                 * Only one pair is set, by whichever constructor ran: the resource ids or the
                 * bitmaps. The getters prefer a non-zero resource, then a non-null bitmap, else
                 * return null.
                 */
                private int startRes;
                private int terminalRes;
                private Bitmap startBmp;
                private Bitmap terminalBmp;

                /**
                 * An inner class: the path drawn is the outer routeIndex at construction time, not
                 * an argument, so the activity must set routeIndex first.
                 */
                public MyWalkingRouteOverlay(Context context, AMap aMap,
                                WalkRouteResult result, int startRes, int terminalRes) {
                        super(context, aMap, result.getPaths().get(routeIndex),
                                        result.getStartPos(), result.getTargetPos());
                        this.startRes = startRes;
                        this.terminalRes = terminalRes;
                }

                /**
                 * The bitmap form is the one this activity uses, with the avatar as the start
                 * icon.
                 */
                public MyWalkingRouteOverlay(Context context, AMap aMap,
                                WalkRouteResult result, Bitmap startBmp,
                                Bitmap terminalBmp) {
                        super(context, aMap, result.getPaths().get(routeIndex),
                                        result.getStartPos(), result.getTargetPos());
                        this.startBmp = startBmp;
                        this.terminalBmp = terminalBmp;
                }

                @Override
                public BitmapDescriptor getStartBitmapDescriptor() {
                        // Example: built from bitmaps, startRes stays 0, so the start icon comes
                        // from startBmp.
                        return startRes != 0 ? BitmapDescriptorFactory
                                        .fromResource(startRes) : startBmp != null ? BitmapDescriptorFactory
                                        .fromBitmap(startBmp) : null;
                }

                @Override
                public BitmapDescriptor getEndBitmapDescriptor() {
                        return terminalRes != 0 ? BitmapDescriptorFactory
                                        .fromResource(terminalRes)
                                        : terminalBmp != null ? BitmapDescriptorFactory
                                                        .fromBitmap(terminalBmp)
                                                        : null;
                }
        }

        /* 设置自定义驾车线路覆盖物 */
        public class MyDrivingRouteOverlay extends DrivingRouteOverlay {
                /**
                 * Same icon choice as MyWalkingRouteOverlay, for driving paths.
                 */
                private int startRes;
                private int terminalRes;
                private Bitmap startBmp;
                private Bitmap terminalBmp;

                public MyDrivingRouteOverlay(Context context, AMap aMap,
                                DriveRouteResult result, int startRes, int terminalRes) {
                        // Draws driving path routeIndex of result, with routeIndex read from the
                        // outer activity when built.
                        super(context, aMap, result.getPaths().get(routeIndex),
                                        result.getStartPos(), result.getTargetPos());
                        this.startRes = startRes;
                        this.terminalRes = terminalRes;
                }

                public MyDrivingRouteOverlay(Context context, AMap aMap,
                                DriveRouteResult result, Bitmap startBmp,
                                Bitmap terminalBmp) {
                        super(context, aMap, result.getPaths().get(routeIndex),
                                        result.getStartPos(), result.getTargetPos());
                        this.startBmp = startBmp;
                        this.terminalBmp = terminalBmp;
                }

                @Override
                public BitmapDescriptor getStartBitmapDescriptor() {
                        return startRes != 0 ? BitmapDescriptorFactory
                                        .fromResource(startRes) : startBmp != null ? BitmapDescriptorFactory
                                        .fromBitmap(startBmp) : null;
                }

                @Override
                public BitmapDescriptor getEndBitmapDescriptor() {
                        return terminalRes != 0 ? BitmapDescriptorFactory
                                        .fromResource(terminalRes)
                                        : terminalBmp != null ? BitmapDescriptorFactory
                                                        .fromBitmap(terminalBmp)
                                                        : null;
                }
        }

        /* 设置自定义公交覆盖物 */
        public class MyBusRouteOverlay extends BusRouteOverlay {
                /**
                 * Same icon choice as the other two overlays, for bus paths.
                 */
                private int startRes;
                private int terminalRes;
                private Bitmap startBmp;
                private Bitmap terminalBmp;

                public MyBusRouteOverlay(Context context, AMap aMap,
                                BusRouteResult result, int startRes, int terminalRes) {
                        // Draws bus path routeIndex of result, with routeIndex read from the outer
                        // activity when built.
                        super(context, aMap, result.getPaths().get(routeIndex),
                                        result.getStartPos(), result.getTargetPos());
                        this.startRes = startRes;
                        this.terminalRes = terminalRes;
                }

                public MyBusRouteOverlay(Context context, AMap aMap,
                                BusRouteResult result, Bitmap startBmp,
                                Bitmap terminalBmp) {
                        super(context, aMap, result.getPaths().get(routeIndex),
                                        result.getStartPos(), result.getTargetPos());
                        this.startBmp = startBmp;
                        this.terminalBmp = terminalBmp;
                }

                @Override
                public BitmapDescriptor getStartBitmapDescriptor() {
                        return startRes != 0 ? BitmapDescriptorFactory
                                        .fromResource(startRes) : startBmp != null ? BitmapDescriptorFactory
                                        .fromBitmap(startBmp) : null;
                }

                @Override
                public BitmapDescriptor getEndBitmapDescriptor() {
                        return terminalRes != 0 ? BitmapDescriptorFactory
                                        .fromResource(terminalRes)
                                        : terminalBmp != null ? BitmapDescriptorFactory
                                                        .fromBitmap(terminalBmp)
                                                        : null;
                }
        }

        /* 将PoiItemDetail的深度信息填充到StringBuffer中 */
        private StringBuffer getDeepInfo(PoiItemDetail item, StringBuffer sbuBuffer) {
                // Appends three labelled lines for dining, hotel, cinema or scenic details when
                // the matching object is present; other deep types, or a missing object, return
                // the buffer unchanged.
                switch (item.getDeepType()) {
                        case DINING:
                                if (item.getDining() != null) {
                                        Dining mDining = item.getDining();
                                        sbuBuffer
                                                        .append("\n菜系："
                                                                        + mDining.getTag()
                                                                        + "\n特色："
                                                                        + mDining.getRecommend()
                                                                        + "\n来源："
                                                                        + mDining.getDeepsrc());
                                }
                                break;
                        case HOTEL:
                                if (item.getHotel() != null) {
                                        Hotel mHotel = item.getHotel();
                                        sbuBuffer
                                                        .append("\n价位：" + mHotel.getLowestPrice()
                                                                        + "\n卫生："
                                                                        + mHotel.getHealthRating()
                                                                        + "\n来源：" + mHotel.getDeepsrc());
                                }
                                break;
                        case CINEMA:
                                if (item.getCinema() != null) {
                                        Cinema mCinema = item.getCinema();
                                        sbuBuffer
                                                        .append("\n停车：" + mCinema.getParking()
                                                                        + "\n简介：" + mCinema.getIntro()
                                                                        + "\n来源：" + mCinema.getDeepsrc());
                                }
                                break;
                        case SCENIC:
                                if (item.getScenic() != null) {
                                        Scenic mScenic = item.getScenic();
                                        sbuBuffer
                                                        .append("\n价钱：" + mScenic.getPrice()
                                                                        + "\n推荐："
                                                                        + mScenic.getRecommend()
                                                                        + "\n来源：" + mScenic.getDeepsrc());
                                }
                                break;
                }
                return sbuBuffer;
        }

        /* 响应界面控件的点击效果事件 */
        @Override
        public void onClick(View v) {
                // Views are matched by identity with the fields bound in initViews. A tap on the
                // point panel repeats the detail lookup for detailMarker.
                if (v == pointInfoView) {
                        doSearchPoiDetail(poiItems.get(
                                        poiOverlay.getPoiIndex(detailMarker)).getPoiId());
                } else if (v == searchPoiBtn) {
                        // Opens PoiSearchActivity with the picked marker's position under the
                        // extra point, in the latitude-then-longitude order that onCreate reads.
                        Intent intent = new Intent(this,
                                        PoiSearchActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        double[] point = new double[] {
                                        tempMarker.getPosition().latitude,
                                        tempMarker.getPosition().longitude };
                        Bundle b = new Bundle();
                        b.putDoubleArray("point", point);
                        intent.putExtras(b);
                        startActivity(intent);
                } else if (v == confirmPointBtn) {
                        // Without a chat, confirmation turns the pick into the route destination;
                        // with one, the point is sent to ChatMapActivity.
                        if (chatType == -1) {
                                // myCity is null until the intent or a reverse-geocode gives it a
                                // value.
                                if (myCity == null) {
                                        UIHelper.toast(PoiMapActivity.this,
                                                        "正在确认你的位置，请重新尝试");
                                } else {
                                        currentMarker = tempMarker;
                                        routeBtnView.setVisibility(View.VISIBLE);
                                        pointInfoView.setVisibility(View.GONE);
                                        // Removes the POI markers and swaps in a marker listener
                                        // that does no work, so later taps can no longer change
                                        // the pick or ask for details.
                                        poiOverlay.removeFromMap();
                                        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
                                                @Override
                                                public boolean onMarkerClick(Marker arg0) {
                                                        return false;
                                                }
                                        });
                                        // currentMarker is already set, which route() needs for
                                        // its destination.
                                        route();
                                }
                        } else {
                                Intent intent = new Intent(this,
                                                ChatMapActivity.class);
                                // SINGLE_TOP with CLEAR_TOP reuses an existing ChatMapActivity
                                // below this screen and closes the activities above it.
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                Bundle b = new Bundle();
                                double[] point = new double[] {
                                                tempMarker.getPosition().latitude,
                                                tempMarker.getPosition().longitude };
                                b.putDoubleArray("point", point);
                                b.putInt("chatType", chatType);
                                b.putInt("pointType", 1);
                                b.putString("chatId", chattingId);
                                intent.putExtras(b);
                                startActivity(intent);
                        }
                } else if (v == requestLocBtn) {
                        // Makes the next fix move the camera; if the city is still unknown it also
                        // starts the reverse-geocode.
                        isRequest = true;
                        // 定位在onPause中已被停止时重新获取
                        if (aMapLocManager == null) {
                                aMapLocManager = LocationManagerProxy
                                                .getInstance(PoiMapActivity.this);
                        }
                        aMapLocManager.requestLocationUpdates(
                                        LocationProviderProxy.AMapNetwork, 2000, 10,
                                        PoiMapActivity.this);
                        UIHelper.toast(PoiMapActivity.this, "正在定位...");
                } else if (v == backBtn) {
                        finish();
                } else if (v == prevRouteBtn) { /* 切换路线事件 */
                        // Both route buttons share routeChangeClick, which compares v to pick the
                        // direction.
                        routeChangeClick(v);
                } else if (v == nextRouteBtn) {
                        routeChangeClick(v);
                }

        }

        @Override
        protected void onResume() {
                // Forwards resume to the map and attaches the navigation listener removed in
                // onPause; location updates are restarted by the locate button, not here.
                mapView.onResume();
                naviController.setAMapNaviListener();
                super.onResume();
        }

        private void stopLocation() {
                // Unregisters and destroys the manager, then nulls it so the next request obtains
                // a new one.
                if (aMapLocManager != null) {
                        aMapLocManager.removeUpdates(this);
                        aMapLocManager.destory();
                }
                aMapLocManager = null;
        }

        @Override
        protected void onPause() {
                // Pauses the map and stops location and navigation events while the screen is
                // hidden.
                mapView.onPause();
                stopLocation();
                naviController.removeAMapNaviListener();
                super.onPause();
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
                super.onSaveInstanceState(outState);
                // The map view keeps its own state in the bundle, so the call must be forwarded.
                mapView.onSaveInstanceState(outState);
        }

        @Override
        protected void onDestroy() {
                // mapView is nulled after its own destroy so that onLocationChanged's null check
                // ignores any late fix; the navigation and speech singletons are torn down with
                // the screen.
                aMap.setMyLocationEnabled(false);
                mapView.onDestroy();
                mapView = null;
                isOver = true;
                AMapNavi.getInstance(this).destroy();
                TTSController.getInstance(this).stopSpeaking();
                TTSController.getInstance(this).destroy();
                super.onDestroy();
        }

        /**
         * Builds a marker image for the user with this id: the avatar from the image cache, keyed
         * by a URL formed from the server address and the stored avatar name, or a bundled default
         * when the user is not in the database. The bitmap is rounded, placed in the marker
         * layout, and the whole layout is rendered; if no bitmap comes back the layout keeps its
         * own image.
         */
        private Bitmap getMarkerBitmap(String uid) {
                User user = getDB().getUser(uid);
                View view = LayoutInflater.from(this).inflate(
                                R.layout.custom_marker_view, null);
                ImageView marker = (ImageView) view.findViewById(R.id.marker);
                Bitmap bmp = null;
                if (user != null) {
                        bmp = ImgCache.INSTANCE.getBitmap(RestImpl.SERVER_ADRESS + "upload_serve/upload/"
                                        + user.getAvatar());
                }
                else{
                        bmp = BitmapFactory.decodeResource(getResources(),
                                        R.drawable.default_user_avatar);
                }
                if(bmp != null){
                        bmp = BitmapUtil.toRoundCorner(bmp);
                        marker.destroyDrawingCache();
                        marker.setImageBitmap(bmp);
                }
                return BitmapUtil.getBitmapFromView(view);
        }

        private Bitmap getMarkerBitmap(int resId) {
                // Plain decode of a drawable, used for the route end icon.
                return BitmapFactory.decodeResource(getResources(), resId);
        }

        /* 设置应用用户定位效果 */
        private void setupLocation() {
                // myLocation must already be set; onLocationChanged does this just before the
                // call.
                LatLonPoint curPoint = new LatLonPoint(myLocation.getLatitude(),
                                myLocation.getLongitude());
                myPoint = curPoint;
                if (isRequest) { /* 点击定位按钮 */
                        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                        AMapUtil.convertToLatLng(myPoint), 18));
                        if (isFirstLoc) {
                                // 进行反编码
                                RegeocodeQuery query = new RegeocodeQuery(
                                                myPoint, 200, GeocodeSearch.AMAP);
                                // Radius 200 around the fix; a successful reply sets myCity and
                                // clears both flags.
                                geocodeSearch.getFromLocationAsyn(query);
                        } else {
                                isRequest = false; // 只请求执行一次的反编码，去获取应用用户位置信息
                        }
                }
        }

        /**
         * Listener methods required by the interface; fixes are handled by the AMapLocation
         * overload below.
         */
        @Override
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onStatusChanged(String provider, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }

        @Override
        public void onLocationChanged(AMapLocation location) {
                // Null fixes are ignored, and so are fixes after onDestroy has nulled mapView.
                if (location != null && mapView != null) {
                        myLocation = location;
                        setupLocation();
                }
        }
}
