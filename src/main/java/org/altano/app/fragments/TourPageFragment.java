/*
 * Shows one tour page. newInstance packs title, description and image URL into the fragment
 * arguments, and onCreateView reads them back to fill two text views and load the image with
 * Glide.
 */
package org.altano.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import org.altano.app.R;

/**
 * One tour page: title, description and image, taken from the arguments.
 */
public class TourPageFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance and onCreateView.
     */
    private static final String ARG_TITLE = "title", ARG_DESCRIPTION = "description", ARG_IMAGE = "image";

    /**
     * The values sit in the arguments Bundle, so the fragment manager can recreate the page with
     * the same content.
     */
    public static TourPageFragment newInstance(String title, String description, String image) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_DESCRIPTION, description);
        args.putString(ARG_IMAGE, image);
        TourPageFragment fragment = new TourPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tour_page, container, false);
        // Throws if the fragment was created without arguments, so pages must come from
        // newInstance.
        Bundle args = requireArguments();
        ((TextView) view.findViewById(R.id.tour_title)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.tour_description)).setText(args.getString(ARG_DESCRIPTION));
        ImageView imageView = view.findViewById(R.id.tour_image);
        // The placeholder shows while the image loads; Glide ties the request to this fragment's
        // lifecycle.
        Glide.with(this).load(args.getString(ARG_IMAGE)).apply(new RequestOptions().placeholder(R.drawable.rectangle_img)).into(imageView);
        return view;
    }
}
