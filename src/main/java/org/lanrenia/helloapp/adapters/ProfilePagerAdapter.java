/*
 * Supplies the two tabs of a user's profile, posts at position 0 and friends at 1, along with
 * their titles.
 */
package org.lanrenia.helloapp.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import org.lanrenia.helloapp.fragments.ProfileFriendsFragment;
import org.lanrenia.helloapp.fragments.ProfilePostFragment;

/**
 * UserProfileActivity's tabs. Both fragments read "user_id" from the host's intent.
 */
public class ProfilePagerAdapter extends FragmentPagerAdapter {

    public ProfilePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Every position other than 0 returns the friends tab, which with a count of 2 is only
        // position 1.
        if (position == 0) {
            return new ProfilePostFragment();
        }
        return new ProfileFriendsFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Mirrors getItem, so a title always labels the fragment at the same position.
        if (position == 0) {
            return "Posts";
        }
        return "Paddies";
    }
}
