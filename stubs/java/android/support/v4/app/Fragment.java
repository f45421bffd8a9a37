// Stand-in for the support library's android.support.v4.app.Fragment. It runs on the framework's
// android.app.Fragment, whose callbacks and members the app's fragments override and call.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
