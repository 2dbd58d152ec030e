/*
 * Requests an AMap driving or walking route between two points, shows a progress dialog while the
 * SDK computes it, and opens NaviCustomActivity once the SDK reports success. init must run before
 * calculateRoute, since it sets mAmapNavi and registers the TTS controller as a navigation
 * listener. setAMapNaviListener adds a lazily built listener whose route callbacks close the
 * dialog and either start the activity or show an error toast, and removeAMapNaviListener detaches
 * that same instance.
 */
package com.valtaza.comehere.navi;

import android.content.Context;
import android.content.Intent;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviLatLng;
import com.valtaza.comehere.activity.NaviCustomActivity;
import com.valtaza.comehere.dialog.CustomProgressDialog;
import com.valtaza.comehere.util.UIHelper;

import java.util.ArrayList;
import java.util.List;

public class NaviController {

    public static NaviController naviController;
    private AMapNavi mAmapNavi;
    private List<NaviLatLng> mStartPoints = new ArrayList<NaviLatLng>();
    /**
     * Never filled in this class, so drive routes carry no waypoints.
     */
    private List<NaviLatLng> mWayPoints = new ArrayList<NaviLatLng>();
    private List<NaviLatLng> mEndPoints = new ArrayList<NaviLatLng>();
    private final static int CALCULATEERROR = 1;// 路线计算失败
    private final static int CALCULATESUCCESS = 2;// 路线计算成功
    private final static int GPSNO = 0;// gps 没有打开
    /**
     * Values accepted as the type argument of calculateRoute.
     */
    public final static int WALK_NAVI_METHOD = 1;
    public final static int DRIVER_NAVI_METHOD = 0;

    private Context context;
    private CustomProgressDialog mProgressDialog;
    private AMapNaviListener mAmapNaviListener;

    public NaviController(Context context) {
        super();
        this.context = context;
    }

    public void init() {
        initMapAndNavi();
    }

    private void initMapAndNavi() {
        TTSController ttsManager = TTSController.getInstance(context);
        ttsManager.init();

        mAmapNavi = AMapNavi.getInstance(context);
        // The TTS controller receives navigation events so it can speak guidance.
        mAmapNavi.setAMapNaviListener(ttsManager);
    }

    public void setAMapNaviListener() {
        AMapNavi.getInstance(context).setAMapNaviListener(getAMapNaviListener());
    }

    public void removeAMapNaviListener() {
        AMapNavi.getInstance(context).removeAMapNaviListener(getAMapNaviListener());
    }

    /**
     * The returned codes only say whether the SDK accepted the request; the actual route result
     * arrives later through onCalculateRouteSuccess or onCalculateRouteFailure. An unrecognised
     * type requests no route but still reaches showProgressDialog.
     */
    public void calculateRoute(NaviLatLng startPoint, NaviLatLng endPoint, int type) {

        switch (type) {
            case DRIVER_NAVI_METHOD:
                int errDriver = calculateDriverRoute(startPoint, endPoint);
                if (errDriver == CALCULATEERROR) {
                    UIHelper.toast(context, "路线计算失败,检查参数情况");
                    return;
                }

                if (errDriver == GPSNO) {
                    return;
                }
                break;

            case WALK_NAVI_METHOD:
                int errWalk = calculateWalkRoute(startPoint, endPoint);
                if (errWalk == CALCULATEERROR) {
                    UIHelper.toast(context, "路线计算失败,检查参数情况");
                    return;
                }

                if (errWalk == GPSNO) {
                    return;
                }
                break;

            default:
                break;
        }

        // Reached only when a request was accepted or the type was unrecognised, since rejected
        // requests return early.
        showProgressDialog();
    }

    private int calculateDriverRoute(NaviLatLng startPoint, NaviLatLng endPoint) {

        int drivingMode = AMapNavi.DrivingDefault;

        // The lists are reused, so clearing them first makes each request carry exactly one start
        // and one end point.
        mStartPoints.clear();
        mStartPoints.add(startPoint);
        mEndPoints.clear();
        mEndPoints.add(endPoint);

        // Uses the SDK's default driving strategy.
        return mAmapNavi.calculateDriveRoute(mStartPoints, mEndPoints, mWayPoints, drivingMode) ? CALCULATESUCCESS
                : CALCULATEERROR;
    }

    private int calculateWalkRoute(NaviLatLng startPoint, NaviLatLng endPoint) {

        return mAmapNavi.calculateWalkRoute(startPoint, endPoint) ? CALCULATESUCCESS : CALCULATEERROR;
    }

    /**
     * The dialog is built once and reused; being cancelable lets the user dismiss it if no
     * callback arrives.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null)
            mProgressDialog = UIHelper.getDialog(context);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setMessage("线路规划中");
        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    /**
     * Caching the instance lets removeAMapNaviListener pass the same object that
     * setAMapNaviListener registered; a fresh listener would not match the registered one.
     */
    private AMapNaviListener getAMapNaviListener() {
        if (mAmapNaviListener == null) {
            mAmapNaviListener = new AMapNaviListener() {

                @Override
                public void onTrafficStatusUpdate() {

                }

                @Override
                public void onStartNavi(int type) {

                }

                @Override
                public void onReCalculateRouteForYaw() {

                }

                @Override
                public void onReCalculateRouteForTrafficJam() {

                }

                @Override
                public void onLocationChange(AMapNaviLocation location) {

                }

                @Override
                public void onInitNaviSuccess() {

                }

                @Override
                public void onInitNaviFailure() {

                }

                @Override
                public void onGetNavigationText(int type, String text) {

                }

                @Override
                public void onEndEmulatorNavi() {

                }

                @Override
                public void onCalculateRouteSuccess() {
                    // Closes the dialog before opening the navigation screen so it does not stay
                    // over the new activity.
                    dismissProgressDialog();

                    Intent intent = new Intent(context, NaviCustomActivity.class);
                    context.startActivity(intent);
                }

                @Override
                public void onCalculateRouteFailure(int errorInfo) {
                    // Dismisses the planning dialog on failure too, so it never stays open after a
                    // result arrives.
                    dismissProgressDialog();
                    UIHelper.toast(context, "路径规划出错");
                }

                @Override
                public void onArrivedWayPoint(int wayID) {

                }

                @Override
                public void onArriveDestination() {

                }

                @Override
                public void onGpsOpenStatus(boolean enabled) {

                }
            };
        }
        return mAmapNaviListener;
    }

}
