/*
 * Binds the home screen. Its LinearLayout root holds six sections, and each is wrapped by its own
 * binding class instead of being kept as a raw View. inflate builds R.layout.activity_home and
 * calls bind. bind finds each section by id, passes it to the matching class's bind, and stores
 * the result. The six sections are header, layout_connected, loader, register_button,
 * server_selection and power_layout, in that order. The first absent section ends the lookups with
 * an exception naming its id.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.verizon.trustedconnection.R;
import androidx.viewbinding.ViewBindings;

public final class HomeBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final HeaderBinding header;

    @NonNull
    public final LayoutConnectedBinding layoutConnected;

    @NonNull
    public final LoaderBinding loader;

    /**
     * The field names and ids do not name the binding types. register_button is wrapped as
     * RegisterFooterBinding, and server_selection is wrapped as GatewayBinding.
     */
    @NonNull
    public final RegisterFooterBinding registerButton;

    @NonNull
    public final GatewayBinding serverSelection;

    @NonNull
    public final PowerLayoutBinding powerLayout;

    private HomeBinding(@NonNull LinearLayout rootView, @NonNull HeaderBinding header,
            @NonNull LayoutConnectedBinding layoutConnected, @NonNull LoaderBinding loader,
            @NonNull RegisterFooterBinding registerButton,
            @NonNull GatewayBinding serverSelection, @NonNull PowerLayoutBinding powerLayout) {
        this.rootView = rootView;
        this.header = header;
        this.layoutConnected = layoutConnected;
        this.loader = loader;
        this.registerButton = registerButton;
        this.serverSelection = serverSelection;
        this.powerLayout = powerLayout;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static HomeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static HomeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent only supplies layout params here. The root is attached by hand below when
        // requested, and bind sees the same view either way.
        View root = inflater.inflate(R.layout.activity_home, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static HomeBinding bind(@NonNull View rootView) {
        // Keeps the last id attempted so that the throw after the block can name it.
        int id;
        missingId: {
            id = R.id.header;
            View header = ViewBindings.findChildViewById(rootView, id);
            if (header == null) {
                break missingId;
            }
            HeaderBinding headerBinding = HeaderBinding.bind(header);

            id = R.id.layout_connected;
            View layoutConnected = ViewBindings.findChildViewById(rootView, id);
            if (layoutConnected == null) {
                break missingId;
            }
            // Each section is wrapped right after its own null check, before the next id is looked
            // up.
            LayoutConnectedBinding connectedBinding = LayoutConnectedBinding.bind(layoutConnected);

            id = R.id.loader;
            View loader = ViewBindings.findChildViewById(rootView, id);
            if (loader == null) {
                break missingId;
            }
            LoaderBinding loaderBinding = LoaderBinding.bind(loader);

            id = R.id.register_button;
            View registerButton = ViewBindings.findChildViewById(rootView, id);
            if (registerButton == null) {
                break missingId;
            }
            RegisterFooterBinding registerButtonBinding = RegisterFooterBinding.bind(registerButton);

            id = R.id.server_selection;
            View serverSelection = ViewBindings.findChildViewById(rootView, id);
            if (serverSelection == null) {
                break missingId;
            }
            GatewayBinding gatewayBinding = GatewayBinding.bind(serverSelection);

            id = R.id.power_layout;
            View powerLayout = ViewBindings.findChildViewById(rootView, id);
            if (powerLayout == null) {
                break missingId;
            }
            PowerLayoutBinding powerLayoutBinding = PowerLayoutBinding.bind(powerLayout);

            // Reached only when all six sections were found. The root is cast to LinearLayout,
            // which throws ClassCastException for any other root type.
            return new HomeBinding((LinearLayout) rootView, headerBinding, connectedBinding,
                    loaderBinding, registerButtonBinding, gatewayBinding, powerLayoutBinding);
        }
        // For a layout without the power_layout section, id is R.id.power_layout at the break and
        // the message ends with id/power_layout.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
