// Stand-in for Google Maps' SupportMapFragment: the real map is a renderer that needs Google Play
// services. This one shows a plain view and hands its GoogleMap, which only keeps what the app
// puts on it, to getMapAsync's callback through the main looper, as the real one does.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /** The map this fragment hands out: what it keeps is this stand-in's screen. */
    public GoogleMap getMap() {
        return map;
    }
}
