/*
 * Shows a connecting screen. The fragment is built with an empty argument bundle and inflates the
 * fragment_connect layout. Once the view exists, onViewCreated finds the CONNECT_WAVE ripple view
 * in it and starts its animation, which cannot run earlier because the view is not inflated before
 * then.
 */
package com.elvitec.remotetvs.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.elvitec.remotetvs.R;
import com.skyfishjy.library.RippleBackground;

public class FragmentConnect extends Fragment {


    public static FragmentConnect newInstance() {
        Bundle args = new Bundle();
        FragmentConnect fragment = new FragmentConnect();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_connect, container, false);
    }


    @Override
    public void onViewCreated( View view,  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RippleBackground rippleBackground = view.findViewById(R.id.CONNECT_WAVE);
        rippleBackground.startRippleAnimation();
    }

}
