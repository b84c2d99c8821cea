/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package dr.android.ez.browser;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="dr.android.ez.browser.permission.C2D_MESSAGE";
    }
}
