/*
 * Inflates the fourth guide page's layout and puts the host activity's window into full screen
 * when its view is created.
 */
package com.valtaza.comehere.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.valtaza.comehere.R;

public class GuidePageFragment4 extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Repeating the flag here is harmless, because setFlags with an already-set flag leaves
		// the window unchanged.
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		View contentView = inflater.inflate(R.layout.fragment_guidpage4, container, false);
		
		return contentView;
	}
	
}
