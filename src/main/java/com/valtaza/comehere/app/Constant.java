package com.valtaza.comehere.app;

import com.valtaza.comehere.R;

/**
 * 常量。目录为应用存储根目录下的相对路径，由 FileUtils 解析为实际目录。
 */
public class Constant {

    /** 图片目录（含图片磁盘缓存） */
    public static final String IMG_DIR = "comehere/img/";
    /** 缩略图目录 */
    public static final String THUMB_DIR = "comehere/thumb/";
    /** 声音目录 */
    public static final String SOUND_DIR = "comehere/sound/";
    /** 临时文件目录，退出时清空 */
    public static final String TMP_DIR = "comehere/tmp/";

    /** 各省份的城市列表，顺序与 R.array.province_item 中的省份一致 */
    public static final int[] CITY_ARRAY_OF_PROVINCES = {
            R.array.heibei_province_item,
            R.array.shanxi1_province_item,
            R.array.neimenggu_province_item,
            R.array.liaoning_province_item,
            R.array.jilin_province_item,
            R.array.heilongjiang_province_item,
            R.array.jiangsu_province_item,
            R.array.zhejiang_province_item,
            R.array.anhui_province_item,
            R.array.fujian_province_item,
            R.array.jiangxi_province_item,
            R.array.shandong_province_item,
            R.array.henan_province_item,
            R.array.hubei_province_item,
            R.array.hunan_province_item,
            R.array.guangdong_province_item,
            R.array.guangxi_province_item,
            R.array.hainan_province_item,
            R.array.sichuan_province_item,
            R.array.guizhou_province_item,
            R.array.yunnan_province_item,
            R.array.xizang_province_item,
            R.array.shanxi3_province_item,
            R.array.gansu_province_item,
            R.array.qinghai_province_item,
            R.array.linxia_province_item,
            R.array.xinjiang_province_item,
            R.array.taiwan_province_item,
            R.array.beijin_province_item,
            R.array.tianjin_province_item,
            R.array.shanghai_province_item,
            R.array.chongqing_province_item,
            R.array.hongkong_province_item,
            R.array.aomen_province_item
    };
}
