/*
 * Pages emoji in a ViewPager: each row of the two-dimensional array becomes one page, and getItem
 * builds a new EmojiFragment from the page index and that row of ints.
 */
package com.valtaza.comehere.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.valtaza.comehere.fragment.EmojiFragment;

/**
 * 表情页：每页一个 EmojiFragment
 */
public class EmojiViewPagerAdapter extends FragmentPagerAdapter {

    private int[][] emojis;

    public EmojiViewPagerAdapter(FragmentManager fm, int[][] emojis) {
        super(fm);
        this.emojis = emojis;
    }

    @Override
    public Fragment getItem(int position) {
        return EmojiFragment.newInstance(position, emojis[position]);
    }

    @Override
    public int getCount() {
        return emojis.length;
    }
}
