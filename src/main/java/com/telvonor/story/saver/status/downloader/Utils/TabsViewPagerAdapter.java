/*
 * Keeps two parallel lists, one of fragments and one of tab titles, for a ViewPager. addFragment
 * appends one of each, so index i gives both page i and its title. getCount follows the fragment
 * list, and out-of-range positions throw IndexOutOfBoundsException.
 */
package com.telvonor.story.saver.status.downloader.Utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class TabsViewPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Must stay the same length as fragmentArrayTitleList; addFragment is the only method that
     * writes to either list.
     */
    private ArrayList<Fragment> fragmentArrayList = new ArrayList<>();
    private ArrayList<String> fragmentArrayTitleList = new ArrayList<>();

    public TabsViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * behavior is passed on unchanged to FragmentStatePagerAdapter.
     */
    public TabsViewPagerAdapter(FragmentManager fm, int behavior) {
        super(fm, behavior);
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentArrayList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentArrayList.size();
    }


    @Override
    public CharSequence getPageTitle(int position) {
        return fragmentArrayTitleList.get(position);
    }

    /**
     * Because getCount reads the list size, pages added after the adapter is attached need
     * notifyDataSetChanged before the ViewPager shows them.
     */
    public void addFragment(Fragment fragment, String title) {
        fragmentArrayTitleList.add(title);
        fragmentArrayList.add(fragment);
    }
}
