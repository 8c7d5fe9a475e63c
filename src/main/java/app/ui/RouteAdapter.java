/*
 * Lists an enterprise's routes in a RecyclerView, each row showing prefix and metric with a delete
 * control. Tapping the control disables the row and opens a yes/no dialog. Confirming removes the
 * route and saves the whole remaining list through EnterpriseDao. A failed save puts the route
 * back at its index. A successful one refreshes the view and tells the RouteChangeListener true.
 * The editable flag decides, on every bind, whether the control is usable.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.verizon.trustedconnection.R;
import app.connection.dao.EnterpriseDao;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.models.entities.Route;
import com.eltator.sase.utils.DialogHelper;

import java.util.List;

/*
 * The RecyclerView attempts to read an adapter & generally, it calls
 * getItemCount , onCreateViewHolder & onBindViewHolder methods of the adapter
 */
public class RouteAdapter extends RecyclerView.Adapter<RouteAdapter.RouteViewHolder> {

    /**
     * This field and those below belong to each adapter, so every instance keeps its own routes,
     * store and enterprise.
     */
    private List<Route> routes;
    /**
     * When false, each bound row's delete control is disabled after its click listener is set.
     */
    private boolean editable;

    private Activity activity;
    /**
     * Given the whole remaining list on each delete; its boolean result decides whether the
     * removal is kept.
     */
    private EnterpriseDao routeStore;
    private String enterpriseName;
    private Enterprise enterprise;
    /**
     * Static, so one copy is shared by every RouteAdapter and overwritten by each bind; they serve
     * only as scratch values while a row is filled.
     */
    private static String metric;
    private static String prefix;
    /**
     * Null until set; notified with true only after a deletion is saved.
     */
    private RouteAdapter.RouteChangeListener listener;

    // Constructor
    public RouteAdapter(List<Route> routes, Activity activity, EnterpriseDao routeStore, Enterprise enterprise, String enterpriseName, boolean editable) {
        this.routes = routes;
        this.activity = activity;
        this.routeStore = routeStore;
        this.enterprise = enterprise;
        this.enterpriseName = enterpriseName;
        this.editable = editable;
    }


    // Holds the views of one row
    public static class RouteViewHolder extends RecyclerView.ViewHolder {

        /**
         * Looked up once per holder and reused when RecyclerView recycles the row.
         */
        private final TextView prefixText;
        private final TextView metricText;
        private final LinearLayout closeLayout;
        private final ImageView deleteIcon;

        // init the item view's
        public RouteViewHolder(View itemView) {
            super(itemView);
            //Add our layout here you can also add listener for individual buttons
            prefixText = itemView.findViewById(R.id.ctv_prefix);
            metricText = itemView.findViewById(R.id.ctv_metric);
            closeLayout = itemView.findViewById(R.id.ll_close);
            deleteIcon = itemView.findViewById(R.id.iv_delete);
        }
    }

    /**
     * Disables and greys the delete icon and its clickable container; enableRow reverses the same
     * four steps with a white tint.
     */
    void disableRow(RouteViewHolder holder) {
        holder.deleteIcon.setEnabled(false);
        holder.closeLayout.setEnabled(false);
        holder.closeLayout.setClickable(false);
        holder.deleteIcon.setColorFilter(activity.getResources().getColor(R.color.disabled, activity.getTheme()));
    }


    // Returns the dataset size, the list of items
    // the number of item in the list
    @Override
    public int getItemCount() {
        // A null list counts as empty, giving zero rows.
        if (routes != null) {
            return routes.size();
        }
        return 0;
    }

    void enableRow(RouteViewHolder holder) {
        holder.deleteIcon.setEnabled(true);
        holder.closeLayout.setEnabled(true);
        holder.closeLayout.setClickable(true);
        holder.deleteIcon.setColorFilter(activity.getResources().getColor(R.color.white, activity.getTheme()));
    }


    @Override
    public void onBindViewHolder(RouteViewHolder holder, int position) {
        prefix = routes.get(position).getPrefix();
        holder.prefixText.setText(prefix);
        metric = routes.get(position).getMetric();
        holder.metricText.setText(metric);
        // The listener captures this bind's position and holder and is replaced on every rebind.
        holder.closeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The row is disabled while the dialog is open so repeat taps cannot stack
                // dialogs; handleConfirm re-enables it.
                disableRow(holder);

                DialogHelper dialogHelper = new DialogHelper(this);
                String message = activity.getString(R.string.dialog_delete);
                Dialog dialog = dialogHelper.createGeneralDialog(activity, message,
                        activity.getString(R.string.all_yes_confirmation),
                        activity.getString(R.string.all_no));

                // Both buttons end up here and are told apart by view id.
                dialogHelper.setButtonClickListener(v -> handleConfirm(position,dialog,holder,v));
                // On a finishing activity no dialog is shown, so the row stays disabled until it
                // is next bound.
                if (!activity.isFinishing()) {
                    dialog.show();
                }

            }
            private void handleConfirm(int position, Dialog dialog, RouteViewHolder holder, View v) {

                // Only the confirm button deletes; any other id skips straight to dismissal.
                if (R.id.btn_done == v.getId()) {
                    Route removed = routes.remove(position);
                    // The store receives the whole list minus the removed route; for example,
                    // routes A, B, C with position 2 removed saves A and B.
                    boolean status = routeStore.updateRoutes(enterprise, enterpriseName, routes);
                    // A failed save puts the route back at its old index, leaving the list as it
                    // was with no refresh.
                    if (!status) {
                        routes.add(position, removed);
                    }
                    // The view is refreshed and the listener told only on success.
                    if (status == true) {
                        // Update UI
                        notifyDataSetChanged();
                        if (listener != null) {
                            listener.onChanged(true);
                        }
                    }
                }
                // Dismissal is guarded the same way as show; the row is then re-enabled whichever
                // button was pressed.
                if (!activity.isFinishing()) {
                    dialog.dismiss();
                }
                enableRow(holder);
            }
        });
        // Applied explicitly on each bind because a recycled holder may carry the state of an
        // earlier row.
        if (editable) {
            enableRow(holder);
        } else {
            disableRow(holder);
        }


    }

    // Inflates the item views
    @Override
    public RouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.prefixes_card_layout, parent, false);
        // Inflated with attachToRoot false since RecyclerView attaches item views itself.
        RouteViewHolder vh = new RouteViewHolder(v);
        return vh;
    }

    /**
     * The listener is per instance, like the data fields.
     */
    public void setOnChangeListener(RouteAdapter.RouteChangeListener listener)
    {
        this.listener = listener;
    }

    /**
     * Implemented by the host screen to hear that the saved routes changed.
     */
    public interface RouteChangeListener {
        public void onChanged(boolean status);
    }

}
