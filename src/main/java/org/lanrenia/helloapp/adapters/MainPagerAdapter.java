/*
 * Supplies MainActivity's five pages and their tab titles from two switches that share the same
 * position numbering. The pager asks getItem for a new fragment only when none exists yet for a
 * position, and getPageTitle for the label of that same position.
 */
package org.lanrenia.helloapp.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import org.lanrenia.helloapp.fragments.ChatsFragment;
import org.lanrenia.helloapp.fragments.NotificationsFragment;
import org.lanrenia.helloapp.fragments.ShowFragment;
import org.lanrenia.helloapp.fragments.StreetFragment;
import org.lanrenia.helloapp.fragments.UserFragment;

/**
 * MainActivity's pages, each with a title; tabs 0 and 4 also carry icons set by MainActivity.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Positions 0 to 3 each get their own fragment, and every other position falls to
        // NotificationsFragment. With getCount at 5, only position 4 reaches the default case.
        switch (position) {
            case 0:
                return new ShowFragment();
            case 1:
                return new StreetFragment();
            case 2:
                return new UserFragment();
            case 3:
                return new ChatsFragment();
            default:
                return new NotificationsFragment();
        }
    }

    @Override
    public int getCount() {
        // Must match the number of cases in getItem and getPageTitle. A larger count would repeat
        // the default page and title at every extra position.
        return 5;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Each title has to stay at the same position as its fragment in getItem, or the tabs
        // would label the wrong pages.
        switch (position) {
            case 0:
                return "Stories";
            case 1:
                return "Street";
            case 2:
                return "Mine";
            case 3:
                return "Chats";
            default:
                return "Alerts";
        }
    }
}
