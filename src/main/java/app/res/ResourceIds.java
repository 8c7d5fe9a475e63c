/*
 * Holds the rainbowViews view id as one shared static constant.
 */
package app.res;

import com.verizon.trustedconnection.R;

public final class ResourceIds {
    public static final int viewId = R.id.rainbowViews;
}
