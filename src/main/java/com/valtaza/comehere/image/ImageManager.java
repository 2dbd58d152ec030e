/*
 * Lazily created singleton that wraps one Volley ImageLoader backed by ImgCache.INSTANCE and
 * fetches images from RestImpl.SERVER_ADRESS plus "upload_serve/upload/" plus a caller-given path
 * part. init must run before any load method, because loader stays null until then. loadImage
 * hands results to the caller's listener, while the chat and avatar loaders bind an ImageView
 * directly.
 */
package com.valtaza.comehere.image;

import android.content.Context;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.valtaza.comehere.R;
import com.valtaza.comehere.cache.ImgCache;
import com.valtaza.comehere.rest.RestImpl;

public class ImageManager {

    protected final String TAG = getClass().getSimpleName();
    private static ImageManager im = null;

    private ImageLoader loader;

    private ImageManager() {
    }

    /**
     * Each call builds a new request queue and loader, replacing the previous one.
     */
    public void init(Context context) {
        RequestQueue mQueue = Volley.newRequestQueue(context);
        this.loader = new ImageLoader(mQueue, ImgCache.INSTANCE);
    }

    public static ImageManager getInstance() {
        if (im == null) {
            im = new ImageManager();
        }

        return im;
    }

    public void loadImage(String urlPart2, ImageLoader.ImageListener listener) {
        loader.get(RestImpl.SERVER_ADRESS + "upload_serve/upload/" + urlPart2, listener);
    }

    public void loadChatMsgImage(String urlPart2, ImageView imgv) {
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(imgv,
                R.drawable.default_user_avatar, R.drawable.default_user_avatar);
        loader.get(RestImpl.SERVER_ADRESS + "upload_serve/upload/" + urlPart2, listener);
    }

    public void loadUserAvatar(String urlPart2, ImageView imgv) {
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(imgv,
                R.drawable.default_user_avatar, R.drawable.default_user_avatar);
        loader.get(RestImpl.SERVER_ADRESS + "upload_serve/upload/" + urlPart2, listener);
    }
}
