/*
 * Second tutorial page, built the same way: the layout is inflated against the container but not
 * attached, leaving that to the fragment manager.
 */
package org.altano.app.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.altano.app.R;

public class screen2 extends Fragment {
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorialscreen2, container, false);
        return view;
    }
}
