/*
 * Orders strings ignoring case, so "abc" equals "ABC" and "apple" precedes "Banana".
 */
package com.valtaza.comehere.util;

import java.util.Comparator;

public class LanguageComparator_EN implements Comparator<String>
{
    public LanguageComparator_EN()
    {
    }

    public int compare(String ostr1, String ostr2)
    {
        return ostr1.compareToIgnoreCase(ostr2);
    }
}
