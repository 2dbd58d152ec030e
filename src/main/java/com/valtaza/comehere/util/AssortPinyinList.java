/*
 * Groups strings in a HashList keyed by getFirstChar. ASCII letters give their uppercase form. A
 * character whose two-byte GBK code lies between BOUNDARY[0] and LAST maps to the letter of the
 * BOUNDARY range it falls in.
 */
package com.valtaza.comehere.util;

import java.io.UnsupportedEncodingException;

/**
 * 按首字母（汉字取拼音首字母）分组的列表。
 * 键为大写字母 A-Z，其他字符开头的（数字、符号、GB2312 一级字库外的汉字）归入 "#"。
 */
public class AssortPinyinList
{
    /**
     * GB2312 一级汉字按拼音排列，各首字母的第一个字的区位码（GBK 编码的两个字节）：
     * 啊 芭 擦 搭 蛾 发 噶 哈 击 喀 垃 妈 拿 哦 啪 期 然 撒 塌 挖 昔 压 匝；I、U、V 没有汉字。
     */
    private static final int[] BOUNDARY = { 45217, 45253, 45761, 46318, 46826, 47010, 47297, 47614,
            48119, 49062, 49324, 49896, 50371, 50614, 50622, 50906, 51387, 51446, 52218, 52698,
            52980, 53689, 54481 };
    /**
     * Same length as BOUNDARY; INITIAL[i] is the letter for codes from BOUNDARY[i] up to the next
     * boundary.
     */
    private static final char[] INITIAL = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L',
            'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'W', 'X', 'Y', 'Z' };
    /** 一级汉字的最后一个字 */
    private static final int LAST = 55289;

    private HashList<String, String> hashList = new HashList<String, String>(
            new KeySort<String, String>()
            {
                public String getKey(String value)
                {
                    return getFirstChar(value);
                }
            });

    public HashList<String, String> getHashList()
    {
        return hashList;
    }

    /**
     * 字符串的首字母（大写），汉字取拼音首字母，其余为 "#"
     */
    public String getFirstChar(String value)
    {
        // An empty string goes to "#" before charAt(0) could throw.
        if (value.length() == 0)
        {
            return "#";
        }
        char c = value.charAt(0);
        if (c >= 'a' && c <= 'z')
        {
            return String.valueOf((char) (c - 'a' + 'A'));
        }
        if (c >= 'A' && c <= 'Z')
        {
            return String.valueOf(c);
        }
        if (c >= 0x80)
        {
            try
            {
                byte[] bytes = String.valueOf(c).getBytes("GBK");
                if (bytes.length == 2)
                {
                    // Each byte is masked with 0xff because Java bytes are signed, then the two
                    // are joined high byte first into one code.
                    int code = (bytes[0] & 0xff) << 8 | (bytes[1] & 0xff);
                    if (code >= BOUNDARY[0] && code <= LAST)
                    {
                        // Walks down from the last boundary until it reaches one that is not above
                        // the code. The lower-bound check guarantees the loop stops at i >= 0.
                        // Example: a code equal to BOUNDARY[1] stops at i = 1, giving 'B'.
                        int i = BOUNDARY.length - 1;
                        while (code < BOUNDARY[i])
                        {
                            i--;
                        }
                        return String.valueOf(INITIAL[i]);
                    }
                }
            }
            catch (UnsupportedEncodingException e)
            {
                // GBK 不可用时归入 "#"
            }
        }
        return "#";
    }
}
