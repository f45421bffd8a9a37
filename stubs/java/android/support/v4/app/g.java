// Stand-in for the support library's FragmentManager as the shrunk build names it (g): wraps the
// framework's android.app.FragmentManager that Fragment.e() (getChildFragmentManager) gives.
package android.support.v4.app;

import android.app.FragmentManager;

public class g {
    private final FragmentManager manager;

    public g(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentManager getManager() {
        return manager;
    }
}
