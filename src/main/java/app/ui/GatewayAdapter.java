package app.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.verizon.trustedconnection.R;
import com.eltator.sase.activities.SaseGatewayConfigActivity;
import com.eltator.sase.models.entities.Gateway;
import com.eltator.sase.utils.GeneralUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * The RecyclerView attempts to read an adapter & generally, it calls
 * getItemCount , onCreateViewHolder & onBindViewHolder methods of the adapter
 */
public class GatewayAdapter extends RecyclerView.Adapter<GatewayAdapter.GatewayViewHolder> {

    /**
     * These fields belong to each adapter instance, so each adapter keeps its own gateways, flags
     * and activity.
     */
    private List<Gateway> gateways = null;
    private boolean showHotStandby = false;
    private Activity activity;
    private String enterpriseName;
    private String highlightedName = null;
    private boolean hasHighlight = false;

    // Constructor
    public GatewayAdapter(List<Gateway> gateways, String enterName, Activity activity, boolean showHotStandby, String highlightedName) {
        this.gateways = gateways;
        this.enterpriseName = enterName;
        this.activity = activity;
        this.showHotStandby = showHotStandby;
        // A null or empty name turns highlighting off. A given name is trimmed before it is
        // compared.
        if (!TextUtils.isEmpty(highlightedName)) {
            this.hasHighlight = true;
            this.highlightedName = highlightedName.trim();
        } else {
            this.hasHighlight = false;
        }
    }

    // Holds the views of one row
    public static class GatewayViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameText;
        private final TextView hotStandbyText;
        private final TextView connectedStatusText;
        private final View divider;
        private GatewayAdapter boundAdapter;

        // init the item view's
        public GatewayViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.tv_name);
            hotStandbyText = itemView.findViewById(R.id.tv_hotstandby);
            connectedStatusText = itemView.findViewById(R.id.tv_connected_status);
            divider = itemView.findViewById(R.id.line);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Map<String, String> params = new HashMap<>();
                    // The position is read when the click happens, not when the row is bound.
                    int position = getAdapterPosition();
                    GatewayAdapter adapter = boundAdapter;
                    // The gateway name and the enterprise name go to SaseGatewayConfigActivity
                    // under these keys.
                    params.put("gateway_name", adapter.gateways.get(position).getName());
                    params.put("enterpriseName", adapter.enterpriseName);
                    GeneralUtils enterpriseUtils = new GeneralUtils(adapter.activity.getBaseContext());
                    // Invoke Gateway view Activity
                    enterpriseUtils.startActivity(adapter.activity, SaseGatewayConfigActivity.class, params);
                }
            });
        }

        public TextView getConnectedStatusText() {
            return connectedStatusText;
        }

        public TextView getHotStandbyText() {
            return hotStandbyText;
        }

        public View getDivider() {
            return divider;
        }

        public TextView getNameText() {
            return nameText;
        }
    }

    // Returns the last index, starts from 0
    public int getLastIndex() {
        return gateways.size()-1;
    }

    @Override
    public void onBindViewHolder(GatewayViewHolder holder, int position) {
        holder.boundAdapter = this;
        holder.getNameText().setText(gateways.get(position).getName());
        // The label is shown only when both the adapter flag and the gateway's own flag are set.
        // Otherwise it is hidden for recycled holders.
        if (showHotStandby && gateways.get(position).isHotStandby()) {
            holder.getHotStandbyText().setVisibility(View.VISIBLE);
        } else {
            holder.getHotStandbyText().setVisibility(View.GONE);
        }

        // The match ignores case. Only the highlight name was trimmed, not the gateway's name.
        if (hasHighlight && gateways.get(position).getName().equalsIgnoreCase(highlightedName)) {
            holder.getConnectedStatusText().setVisibility(View.VISIBLE);
        } else {
            holder.getConnectedStatusText().setVisibility(View.GONE);
        }

        // Only the last row hides its divider. The others set it back to visible for recycled
        // holders.
        if (position == getLastIndex()) {
            holder.getDivider().setVisibility(View.GONE);
        } else {
            holder.getDivider().setVisibility(View.VISIBLE);
        }
    }

    // Inflates the one item view
    @NonNull
    @Override
    public GatewayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_sa_server, parent, false);
        return new GatewayViewHolder(v);
    }

    // Returns the dataset size, the list of items
    // the number of item in the list
    @Override
    public int getItemCount() {
        return gateways.size();
    }

}
