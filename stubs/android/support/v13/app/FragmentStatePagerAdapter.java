// Stand-in for support-v13's android.support.v13.app.FragmentStatePagerAdapter, which no registry
// serves. A PagerAdapter (support 28.0.0 ViewPager) whose pages are framework fragments
// (android.app.Fragment): a page's fragment is added into the pager when the page is needed and
// removed when it leaves, keeping its saved state so it comes back as it was.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private static final String KEY_STATES = "states";
    private static final String KEY_FRAGMENT_PREFIX = "f";

    private final FragmentManager fragmentManager;
    private FragmentTransaction currentTransaction;

    /** Fragments of the pages present now, by position (null where none). */
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    /** Saved state of pages that were removed, by position (null where none). */
    private final ArrayList<Fragment.SavedState> savedStates = new ArrayList<>();
    private Fragment currentPrimaryItem;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        this.fragmentManager = fm;
    }

    /**
     * A new fragment for the page at this position.
     */
    public abstract Fragment getItem(int position);

    @Override
    public void startUpdate(ViewGroup container) {
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("The ViewPager of " + this + " needs a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment existing = get(fragments, position);
        if (existing != null) {
            return existing;
        }

        Fragment fragment = getItem(position);
        Fragment.SavedState state = get(savedStates, position);
        if (state != null) {
            fragment.setInitialSavedState(state);
        }
        // Only the primary page is visible to the user and shows its menu.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);

        set(fragments, position, fragment);
        transaction().add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;

        set(savedStates, position, fragment.isAdded() ? fragmentManager.saveFragmentInstanceState(fragment) : null);
        set(fragments, position, null);
        if (fragment == currentPrimaryItem) {
            currentPrimaryItem = null;
        }
        transaction().remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment == currentPrimaryItem) {
            return;
        }
        if (currentPrimaryItem != null) {
            currentPrimaryItem.setMenuVisibility(false);
            currentPrimaryItem.setUserVisibleHint(false);
        }
        if (fragment != null) {
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
        }
        currentPrimaryItem = fragment;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (currentTransaction == null) {
            return;
        }
        FragmentTransaction transaction = currentTransaction;
        currentTransaction = null;
        boolean committedNow = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                transaction.commitNowAllowingStateLoss();
                committedNow = true;
            } catch (IllegalStateException e) {
                // The manager is running its own transactions; this one is queued instead.
            }
        }
        if (!committedNow) {
            transaction.commitAllowingStateLoss();
            try {
                fragmentManager.executePendingTransactions();
            } catch (IllegalStateException e) {
                // Still running its own transactions; the queued one runs right after them.
            }
        }
        // A page restored from saved state takes back the hint it had when it left (not visible),
        // so the primary page is marked visible again once it has been added.
        if (currentPrimaryItem != null && currentPrimaryItem.isAdded()) {
            currentPrimaryItem.setMenuVisibility(true);
            currentPrimaryItem.setUserVisibleHint(true);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    /**
     * The removed pages' states, and a reference to each present page's fragment, which the
     * fragment manager keeps itself.
     */
    @Override
    public Parcelable saveState() {
        Bundle state = new Bundle();
        state.putParcelableArrayList(KEY_STATES, new ArrayList<Parcelable>(savedStates));
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment != null && fragment.isAdded()) {
                fragmentManager.putFragment(state, KEY_FRAGMENT_PREFIX + i, fragment);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (!(state instanceof Bundle)) {
            return;
        }
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(loader);

        savedStates.clear();
        fragments.clear();
        ArrayList<Parcelable> states = bundle.getParcelableArrayList(KEY_STATES);
        if (states != null) {
            for (Parcelable saved : states) {
                savedStates.add((Fragment.SavedState) saved);
            }
        }
        for (String key : bundle.keySet()) {
            if (!key.startsWith(KEY_FRAGMENT_PREFIX)) {
                continue;
            }
            Fragment fragment = fragmentManager.getFragment(bundle, key);
            if (fragment != null) {
                fragment.setMenuVisibility(false);
                set(fragments, Integer.parseInt(key.substring(KEY_FRAGMENT_PREFIX.length())), fragment);
            }
        }
    }

    private FragmentTransaction transaction() {
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        return currentTransaction;
    }

    private static <T> T get(ArrayList<T> list, int position) {
        return position < list.size() ? list.get(position) : null;
    }

    private static <T> void set(ArrayList<T> list, int position, T value) {
        while (list.size() <= position) {
            list.add(null);
        }
        list.set(position, value);
    }
}
