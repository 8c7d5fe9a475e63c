/*
 * Wraps an existing timer layout whose root is a LinearLayout and exposes a nested header binding
 * and a Chronometer. Instances come only through bind. bind finds connection_header, wraps it with
 * GroupInfoBinding.bind, then finds connection_timer, and throws naming the first id that is
 * absent.
 */
package app.databinding;

import android.view.View;
import android.widget.Chronometer;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.verizon.trustedconnection.R;
import androidx.viewbinding.ViewBindings;

public final class ConnectionTimerBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Built from the view with id connection_header. The field and the constructor parameter use
     * different names for the same object.
     */
    @NonNull
    public final GroupInfoBinding connectionDetails;

    @NonNull
    public final Chronometer chronometer;

    private ConnectionTimerBinding(@NonNull LinearLayout rootView,
            @NonNull GroupInfoBinding connectionHeader, @NonNull Chronometer connectionTimer) {
        this.rootView = rootView;
        this.connectionDetails = connectionHeader;
        this.chronometer = connectionTimer;
    }


    @NonNull
    public static ConnectionTimerBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.connection_header;
            View connectionHeader = ViewBindings.findChildViewById(rootView, id);
            if (connectionHeader == null) {
                break missingId;
            }
            // Only the GroupInfoBinding wrapping the header is kept, not the raw View.
            GroupInfoBinding groupInfoBinding = GroupInfoBinding.bind(connectionHeader);

            id = R.id.connection_timer;
            Chronometer connectionTimer = (Chronometer) ViewBindings.findChildViewById(rootView, id);
            if (connectionTimer == null) {
                break missingId;
            }

            return new ConnectionTimerBinding((LinearLayout) rootView, groupInfoBinding,
                    connectionTimer);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // Reports whichever of the two ids was tried last, for example id/connection_timer when
        // the header exists but the timer does not.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
