/*
 * Shows the AMap navigation view and at once starts guidance on the route already computed in the
 * shared AMapNavi instance. The screen is kept on while the page is open. Leaving the page
 * destroys the view, stops navigation and silences the TTS controller.
 */
package com.valtaza.comehere.activity;

import android.os.Bundle;
import android.view.WindowManager;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviView;
import com.valtaza.comehere.R;
import com.valtaza.comehere.navi.TTSController;

/**
 * 导航界面：在已算好的路线上开始导航（由NaviController在路线计算成功后打开），
 * 引导语音由注册为导航监听者的TTSController播报。返回即结束导航。
 */
public class NaviCustomActivity extends BaseActivity {

    private AMapNaviView naviView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_navicustom);
        naviView = (AMapNaviView) findViewById(R.id.customnavimap);
        naviView.onCreate(savedInstanceState);
        // EmulatorNaviMode runs a simulated drive along the route.
        AMapNavi.getInstance(this).startNavi(AMapNavi.EmulatorNaviMode);
    }

    @Override
    protected void onDestroy() {
        // Teardown order is view, then navigation, then speech, with super.onDestroy last.
        naviView.onDestroy();
        AMapNavi.getInstance(this).stopNavi();
        TTSController.getInstance(this).stopSpeaking();
        super.onDestroy();
    }
}
