/*
 * Orders strings with the platform Collator for Locale.CHINA; compare only delegates, so results
 * follow that Collator's rules.
 */
package com.valtaza.comehere.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * 中文排序：汉字按拼音顺序，与英文字母一起排列；a null argument throws.
 */
public class LanguageComparator_CN implements Comparator<String>
{
    private Collator collator = Collator.getInstance(Locale.CHINA);

    public LanguageComparator_CN()
    {
    }

    public int compare(String ostr1, String ostr2)
    {
        return collator.compare(ostr1, ostr2);
    }
}
