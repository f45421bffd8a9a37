// Stand-in for the support library's android.support.v4.app.FragmentStatePagerAdapter, with the
// members the app overrides and the pager calls. The pages are fragments added to the given
// (child) fragment manager, inside the pager's view.
package android.support.v4.app;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.ViewGroup;

public abstract class FragmentStatePagerAdapter {
    private final FragmentManager manager;

    public FragmentStatePagerAdapter(FragmentManager manager) {
        this.manager = manager;
    }

    /** The fragment for the page at this position. */
    public abstract Fragment getItem(int position);

    public abstract int getCount();

    /**
     * -1 (unchanged) unless overridden, -2 (none) to have the page made anew.
     * The pager here makes each page anew whenever it shows it, so it never asks.
     */
    public int getItemPosition(Object object) {
        return -1;
    }

    /**
     * Shows the page at this position in the container: the fragments shown there before are
     * removed and the page's fragment is added in their place. Returns that fragment, or null
     * when the position has no page.
     */
    public Fragment showPage(ViewGroup container, int position) {
        FragmentTransaction transaction = manager.beginTransaction();
        for (android.app.Fragment shown : manager.getFragments()) {
            if (shown.getId() == container.getId()) {
                transaction.remove(shown);
            }
        }
        Fragment page = position >= 0 && position < getCount() ? getItem(position) : null;
        if (page != null) {
            transaction.add(container.getId(), page);
        }
        transaction.commitNowAllowingStateLoss();
        return page;
    }
}
