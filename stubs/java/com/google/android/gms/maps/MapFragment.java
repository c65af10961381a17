// Stand-in for Google Maps' MapFragment (com.google.android.gms.maps): a platform fragment
// (usable as <fragment android:name=...> in a layout) with an empty view and one in-memory
// GoogleMap.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

	private GoogleMap map;

	public MapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	public GoogleMap getMap() {
		// Never null here; the real getMap gives null before the fragment's view exists.
		if (map == null) {
			map = new GoogleMap(getActivity() == null ? null
					: getActivity().getApplicationContext());
		}
		return map;
	}
}
