// Stand-in for the support library's android.support.v4.app.Fragment as the shrunk build names
// its members. It runs on the framework's android.app.Fragment: each framework callback hands on
// to its shrunk method, whose default calls the framework's own, so a subclass may override
// either form.
package android.support.v4.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class Fragment extends android.app.Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        e(savedInstanceState);
    }

    /** onCreate */
    public void e(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    /** onCreateView */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        d(savedInstanceState);
    }

    /** onActivityCreated */
    public void d(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        l();
    }

    /** onResume */
    public void l() {
        super.onResume();
    }

    @Override
    public void onPause() {
        m();
    }

    /** onPause */
    public void m() {
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        a(menu, inflater);
    }

    /** onCreateOptionsMenu */
    public void a(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return a(item);
    }

    /** onOptionsItemSelected */
    public boolean a(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /** setHasOptionsMenu */
    public void b(boolean hasMenu) {
        setHasOptionsMenu(hasMenu);
    }

    /** setArguments */
    public void b(Bundle args) {
        setArguments(args);
    }

    /** getArguments */
    public Bundle b() {
        return getArguments();
    }

    /** getActivity */
    public Activity c() {
        return getActivity();
    }

    /** getChildFragmentManager */
    public g e() {
        return new g(getChildFragmentManager());
    }

    /** getParentFragment; every fragment of the app is one of these. */
    public Fragment f() {
        return (Fragment)getParentFragment();
    }

    /** getView */
    public View j() {
        return getView();
    }

    /** getString */
    public String a(int resId) {
        return getString(resId);
    }
}
