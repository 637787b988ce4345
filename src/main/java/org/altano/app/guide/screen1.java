/*
 * Fragment for one static tutorial page: onCreateView inflates its layout with the container for
 * layout params but attachToRoot false, since the fragment manager attaches the view.
 */
package org.altano.app.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.altano.app.R;

public class screen1 extends Fragment {
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorialscreen1, container, false);
        return view;
    }
}
