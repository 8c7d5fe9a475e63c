/*
 * Supplies two fixed tabs: a QrcodeFragment at position 0 and an OtpAuthFragment at position 1.
 * Both get the Bundle passed to the constructor and are titled QR Code and Open Link.
 */
package app.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.ui2.OtpAuthFragment;
import app.ui2.QrcodeFragment;

public class TabPagerAdapter extends FragmentPagerAdapter {

    Bundle args = null;
    public TabPagerAdapter(FragmentManager fm, int behavior, Bundle args) {
        super(fm, behavior);
        this.args = args;
    }

    @Override
    public int getCount() {
        // Must match the positions handled in getItem and getPageTitle.
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // A new fragment is created on every call; positions other than 0 and 1 return null.
        switch (position)
        {
            case 0: {
                fragment = new QrcodeFragment();
                // Both tabs are handed the same Bundle instance.
                fragment.setArguments(args);
                return fragment;
            }

            case 1: {
                fragment = new OtpAuthFragment();
                fragment.setArguments(args);
                return fragment;
            }
            default: {
                return null;
            }
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are fixed strings rather than resources; any other position has no title.
        if (position == 0) {
            return "QR Code";
        }
        if (position == 1) {
            return "Open Link";
        }
        return null;
    }
}
