/*
 * Inflates the third guide page's layout and sets the host activity's window to full screen on
 * each view creation.
 */
package com.valtaza.comehere.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.valtaza.comehere.R;

public class GuidePageFragment3 extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The flag belongs to the shared activity window, so all guide pages affect the same
		// setting.
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		View contentView = inflater.inflate(R.layout.fragment_guidpage3, container, false);
		
		return contentView;
	}
	
	
}
