/*
 * Third tutorial page: onCreateView inflates a fixed layout using the container's layout params
 * without attaching it; the fragment manager adds the returned view.
 */
package org.altano.app.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.altano.app.R;

public class screen3 extends Fragment {
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorialscreen3, container, false);
        return view;
    }
}
