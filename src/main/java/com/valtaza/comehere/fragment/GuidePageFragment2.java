/*
 * Inflates the second guide page's layout and puts the host activity's window into full-screen
 * mode whenever the view is created.
 */
package com.valtaza.comehere.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.valtaza.comehere.R;

public class GuidePageFragment2 extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Setting the flag again in every page keeps the window full screen whichever page is
		// created first.
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		View contentView = inflater.inflate(R.layout.fragment_guidpage2, container, false);
		
		return contentView;
	}

}
