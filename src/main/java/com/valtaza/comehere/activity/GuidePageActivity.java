/*
 * Hosts the first-launch introduction as a swipeable ViewPager of five pages. An anonymous
 * FragmentPagerAdapter hands out fragments from a fixed array by position, and setUnableGesture is
 * called on the base activity before the layout is inflated.
 */
package com.valtaza.comehere.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.valtaza.comehere.R;
import com.valtaza.comehere.fragment.GuidePageFragment1;
import com.valtaza.comehere.fragment.GuidePageFragment2;
import com.valtaza.comehere.fragment.GuidePageFragment3;
import com.valtaza.comehere.fragment.GuidePageFragment4;
import com.valtaza.comehere.fragment.GuidePageFragment5;

/**
 * 首次启动的引导页，左右滑动浏览五个介绍页，最后一页的按钮回到欢迎页
 */
public class GuidePageActivity extends BaseActivity {

	/**
	 * The five fragments are built once with the activity and handed out by index; getCount
	 * reports this array's length, so a new page needs only a new entry here.
	 */
	private final Fragment[] pages = { new GuidePageFragment1(), new GuidePageFragment2(),
			new GuidePageFragment3(), new GuidePageFragment4(), new GuidePageFragment5() };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUnableGesture();
		setContentView(R.layout.activity_guidepage);
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// position stays within 0..4 because getCount returns pages.length.
				return pages[position];
			}

			@Override
			public int getCount() {
				return pages.length;
			}
		});
	}
}
