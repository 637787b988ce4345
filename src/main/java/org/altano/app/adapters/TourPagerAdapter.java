/*
 * Supplies tour pages to a pager. Each page is a TourPageFragment built from the title,
 * description and image of the Tour at that index. FragmentStatePagerAdapter calls getItem only
 * when a page is needed.
 */
package org.altano.app.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

import org.altano.app.fragments.TourPageFragment;
import org.altano.app.models.Tour;

public class TourPagerAdapter extends FragmentStatePagerAdapter {

    private final int mNumOfPages;
    private final List<Tour> mTourList;


    public TourPagerAdapter(FragmentManager fm,List<Tour> tourList, int NumOfPages) {
        super(fm);
        this.mNumOfPages = NumOfPages;
        this.mTourList = tourList;
    }

    @Override
    public Fragment getItem(int position) {
        Tour mTour = mTourList.get(position);
        return TourPageFragment.newInstance(mTour.getTourTitle(), mTour.getTourDescription(), mTour.getTourImage());
    }

    @Override
    public int getCount() {
        // The page count comes from the constructor and not from the list, so it must not exceed
        // mTourList.size(), because getItem indexes the list directly.
        return mNumOfPages;
    }
}
