/*
 * Inflates the first guide page's layout and switches the host activity's window to full screen
 * each time its view is created.
 */
package com.valtaza.comehere.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.valtaza.comehere.R;

public class GuidePageFragment1 extends Fragment {
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The flag is set on the activity's window, not the fragment's view, so it stays in force
		// for the host after this page.
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		View contentView = inflater.inflate(R.layout.fragment_guidpage1, container, false);
				
		return contentView;
	}

}
