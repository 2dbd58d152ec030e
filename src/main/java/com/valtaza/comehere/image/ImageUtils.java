/*
 * Decodes image files at reduced size in two passes: a bounds-only decode reads the width and
 * height, compressRatio turns them into an inSampleSize, and a second decode loads the scaled
 * pixels. The compress methods write the result to a new uniquely named file under
 * Constant.IMG_DIR and return its absolute path, while getBitmap and getBitmapFromFile return the
 * bitmap itself.
 */
package com.valtaza.comehere.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valtaza.comehere.app.Constant;
import com.valtaza.comehere.util.FileUtils;
import com.valtaza.comehere.util.Utils;

import java.io.File;
import java.io.IOException;

public class ImageUtils {

    
    public static void compressImg(File oriFile, File comFile, int rw, int rh, int quality) throws IOException {

        // 读取图片信息
        BitmapFactory.Options opts = new BitmapFactory.Options();
        String filePath = oriFile.getAbsolutePath();
        // With this flag set, decodeFile returns no bitmap and only fills outWidth and outHeight,
        // so no pixel memory is allocated.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);

        int bmWidth = opts.outWidth;// 原图的宽和高
        int bmHeight = opts.outHeight;
        int ratio = compressRatio(bmWidth, bmHeight, rw, rh);

        // 压缩
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = ratio;
        // Returns null if the file cannot be decoded, which is reported as an IOException.
        Bitmap bm = BitmapFactory.decodeFile(filePath, opts);
        if (bm == null)
            throw new IOException("cannot decode " + filePath);
        Utils.bitmapToFile(bm, comFile, quality);
        // Frees the pixel memory once the file is written, so bm must not be used after this line.
        bm.recycle();
    }

    public static String compressChatImg(File oriFile) throws IOException {
        File comFile = FileUtils.getFile(Constant.IMG_DIR, Utils.getUniqueRandomeCode());
        // Chat images aim at a 150x150 box at full JPEG-style quality 100, giving small
        // thumbnails.
        compressImg(oriFile, comFile, 150, 150, 100);
        return comFile.getAbsolutePath();
    }

    public static String compressOriImg(File oriFile) throws IOException {
        File comFile = FileUtils.getFile(Constant.IMG_DIR, Utils.getUniqueRandomeCode());
        // The 640x960 target keeps larger images for full-size viewing.
        compressImg(oriFile, comFile, 640, 960, 100);
        return comFile.getAbsolutePath();
    }

    /**
     * Picks the larger of the width and height ratios, clamps it to at least 1 and truncates it:
     * 3000x1000 into 150x150 gives 20 and 6.67, so 20; 1280x1920 into 640x960 gives 2; 100x100
     * gives 0.67, raised to 1; 1.9 truncates to 1.
     */
    private static int compressRatio(int bmWidth, int bmHeight, int rw, int rh) {
        // 取宽、高缩放比中较大的一个, 最小为1
        float ew = bmWidth;
        float eh = bmHeight;

        ew = ew / rw;
        eh = eh / rh;

        if (!(ew > eh))
            ew = eh;

        if (ew < 1)
            ew = 1;

        return (int) ew;
    }

    public static Bitmap getBitmap(File imgFile, int rw, int rh) {
        // 读取图片信息
        BitmapFactory.Options opts = new BitmapFactory.Options();
        String filePath = imgFile.getAbsolutePath();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);

        int bmWidth = opts.outWidth;// 原图的宽和高
        int bmHeight = opts.outHeight;
        int ratio = compressRatio(bmWidth, bmHeight, rw, rh);

        // 压缩
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = ratio;
        // Returns null when the file cannot be decoded, unlike compressImg, which throws.
        return BitmapFactory.decodeFile(filePath, opts);
    }

    public static String bitmapToFile(Bitmap bm) throws IOException {
        File comFile = FileUtils.getFile(Constant.IMG_DIR, Utils.getUniqueRandomeCode());
        Utils.bitmapToFile(bm, comFile, 100);
        return comFile.getAbsolutePath();
    }

    public static Bitmap getBitmapFromFile(File oriFile, int rw, int rh) throws IOException {

        // 读取图片信息
        BitmapFactory.Options opts = new BitmapFactory.Options();
        String filePath = oriFile.getAbsolutePath();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);

        int bmWidth = opts.outWidth;// 原图的宽和高
        int bmHeight = opts.outHeight;
        int ratio = compressRatio(bmWidth, bmHeight, rw, rh);

        // 压缩
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = ratio;
        // Same decode as getBitmap; an undecodable file yields null here rather than an exception.
        return BitmapFactory.decodeFile(filePath, opts);
    }
}
