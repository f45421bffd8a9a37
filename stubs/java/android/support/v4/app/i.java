// Stand-in for the support library's fragment pager adapter as the shrunk build names it (i):
// a(int) is getItem, b() getCount, a(Object) getItemPosition. The pages are fragments added to
// the given (child) fragment manager, inside the pager's view.
package android.support.v4.app;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.ViewGroup;

public abstract class i {
    private final g fragmentManager;

    public i(g fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /** getItem: the fragment for the page at this position. */
    public abstract Fragment a(int position);

    /** getCount */
    public abstract int b();

    /**
     * getItemPosition: -1 (unchanged) unless overridden, -2 (none) to have the page made anew.
     * The pager here makes each page anew whenever it shows it, so it never asks.
     */
    public int a(Object object) {
        return -1;
    }

    /**
     * Shows the page at this position in the container: the fragments shown there before are
     * removed and the page's fragment is added in their place. Returns that fragment, or null
     * when the position has no page.
     */
    public Fragment showPage(ViewGroup container, int position) {
        FragmentManager manager = fragmentManager.getManager();
        FragmentTransaction transaction = manager.beginTransaction();
        for (android.app.Fragment shown : manager.getFragments()) {
            if (shown.getId() == container.getId()) {
                transaction.remove(shown);
            }
        }
        Fragment page = position >= 0 && position < b() ? a(position) : null;
        if (page != null) {
            transaction.add(container.getId(), page);
        }
        transaction.commitNowAllowingStateLoss();
        return page;
    }
}
