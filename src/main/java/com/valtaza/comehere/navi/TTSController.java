/*
 * Process-wide speech helper for navigation. getInstance returns one shared object, init creates
 * the TextToSpeech engine, and the engine reports readiness asynchronously. Of the listener
 * callbacks, only onGetNavigationText acts, by speaking its text. destroy shuts the engine down
 * and drops the shared instance, so a later getInstance starts fresh and needs init again.
 */
package com.valtaza.comehere.navi;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.AMapNaviLocation;

import java.util.Locale;

/**
 * 导航语音播报：作为导航监听者，把导航的引导文字用系统的TextToSpeech读出来。
 */
public class TTSController implements AMapNaviListener {

    private static TTSController ttsManager;
    private Context context;
    private TextToSpeech tts;
    private boolean ready = false;

    private TTSController(Context context) {
        // Keeps the application context so the shared instance does not hold on to the caller's
        // Activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized TTSController getInstance(Context context) {
        if (ttsManager == null) {
            ttsManager = new TTSController(context);
        }
        return ttsManager;
    }

    /**
     * 初始化语音引擎，只初始化一次
     */
    public void init() {
        if (tts != null) {
            return;
        }
        // onInit arrives later, so until then ready is false and playText drops every text.
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // tts can already be null here if destroy ran before the engine finished starting.
                if (status == TextToSpeech.SUCCESS && tts != null) {
                    tts.setLanguage(Locale.CHINA);
                    ready = true;
                }
            }
        });
    }

    private void playText(String text) {
        if (tts != null && ready && text != null) {
            // QUEUE_ADD appends after whatever is still being spoken instead of interrupting it.
            tts.speak(text, TextToSpeech.QUEUE_ADD, null, null);
        }
    }

    /**
     * Drops the current and queued utterances but keeps the engine usable.
     */
    public void stopSpeaking() {
        if (tts != null) {
            tts.stop();
        }
    }

    public void destroy() {
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        ready = false;
        ttsManager = null;
    }

    @Override
    public void onGetNavigationText(int type, String text) {
        playText(text);
    }

    @Override
    public void onInitNaviFailure() {
    }

    @Override
    public void onInitNaviSuccess() {
    }

    @Override
    public void onStartNavi(int type) {
    }

    @Override
    public void onTrafficStatusUpdate() {
    }

    @Override
    public void onLocationChange(AMapNaviLocation location) {
    }

    @Override
    public void onEndEmulatorNavi() {
    }

    @Override
    public void onArriveDestination() {
    }

    @Override
    public void onCalculateRouteSuccess() {
    }

    @Override
    public void onCalculateRouteFailure(int errorInfo) {
    }

    @Override
    public void onReCalculateRouteForYaw() {
    }

    @Override
    public void onReCalculateRouteForTrafficJam() {
    }

    @Override
    public void onArrivedWayPoint(int wayID) {
    }

    @Override
    public void onGpsOpenStatus(boolean enabled) {
    }
}
