// Stand-in for the support library's android.support.v4.app.FragmentActivity: the app's
// fragments run on the framework's android.app.Fragment, which any Activity hosts.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
