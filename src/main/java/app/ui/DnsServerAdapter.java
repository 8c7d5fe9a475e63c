/*
 * Lists an enterprise's DNS servers in a RecyclerView, each row showing the first nameserver and
 * the search domain, with a delete control. Tapping the control disables the row and opens a
 * yes/no dialog. Confirming removes the entry and writes the whole remaining list through
 * EnterpriseDao. On success the view refreshes and the DataChangeListener hears true; on failure
 * the entry is put back where it was. The editable flag decides, on every bind, whether the delete
 * control is usable.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.verizon.trustedconnection.R;
import app.connection.dao.EnterpriseDao;
import com.eltator.sase.models.entities.DomainNameServer;
import com.eltator.sase.models.entities.Enterprise;
import com.eltator.sase.utils.DialogHelper;

import java.util.List;

/*
 * The RecyclerView attempts to read an adapter & generally, it calls
 * getItemCount , onCreateViewHolder & onBindViewHolder methods of the adapter
 */
public class DnsServerAdapter extends RecyclerView.Adapter<DnsServerAdapter.DnsViewHolder> {

    /**
     * Null until setOnChangeListener is called; onChanged is sent only after a deletion has been
     * saved, and always with true.
     */
    private DataChangeListener listener;
    /**
     * This field and those below belong to each adapter instance, so each adapter keeps its own
     * list, activity, store and enterprise.
     */
    private List<DomainNameServer> domainNameServers;
    /**
     * When false, onBindViewHolder disables each row's delete control, so rows can only be viewed.
     */
    private boolean editable;

    private Activity activity;
    /**
     * Receives the full remaining list on every delete; its boolean result decides whether the
     * removal stands or is rolled back.
     */
    private EnterpriseDao dnsStore;
    private String enterpriseName;
    private Enterprise enterprise;
    /**
     * Scratch values overwritten on every bind, so they hold only the most recently bound row's
     * data, not any one row's.
     */
    private String firstNameServer;
    private String searchDomain;

    // Constructor
    public DnsServerAdapter(List<DomainNameServer> domainNameServers, Activity activity, EnterpriseDao dnsStore, Enterprise enterprise, String enterpriseName, boolean editable) {
        this.domainNameServers = domainNameServers;
        this.activity = activity;
        this.dnsStore = dnsStore;
        this.enterprise = enterprise;
        this.enterpriseName = enterpriseName;
        this.editable = editable;
    }


    // Holds the views of one row
    public static class DnsViewHolder extends RecyclerView.ViewHolder {

        /**
         * Looked up once per holder and reused when RecyclerView recycles the row for another
         * position.
         */
        private final TextView serverText;
        private final TextView domainText;
        private final LinearLayout closeLayout;
        private final ImageView deleteIcon;

        // init the item view's
        public DnsViewHolder(View itemView) {
            super(itemView);
            //Add our layout here you can also add listener for individual buttons
            serverText = itemView.findViewById(R.id.ctv_server);
            domainText = itemView.findViewById(R.id.ctv_domain);
            closeLayout = itemView.findViewById(R.id.ll_close);
            deleteIcon = itemView.findViewById(R.id.iv_delete);
        }
    }

    /**
     * Disabling both views and tinting the icon with the disabled colour keeps look and
     * clickability in step; enableRow reverses these same four steps with a white tint.
     */
    void disableRow(DnsViewHolder holder) {
        holder.deleteIcon.setEnabled(false);
        holder.closeLayout.setEnabled(false);
        holder.closeLayout.setClickable(false);
        holder.deleteIcon.setColorFilter(activity.getResources().getColor(R.color.disabled, activity.getTheme()));
    }


    // Returns the dataset size, the list of items
    // the number of item in the list
    @Override
    public int getItemCount() {
        // A null list is treated as empty, so the view shows no rows instead of failing.
        if (domainNameServers != null) {
            return domainNameServers.size();
        }
        return 0;
    }

    void enableRow(DnsViewHolder holder) {
        holder.deleteIcon.setEnabled(true);
        holder.closeLayout.setEnabled(true);
        holder.closeLayout.setClickable(true);
        holder.deleteIcon.setColorFilter(activity.getResources().getColor(R.color.white, activity.getTheme()));
    }


    @Override
    public void onBindViewHolder(DnsViewHolder holder, int position) {
        // Each entry is expected to hold at least one nameserver, since only index 0 of its list
        // is read and shown.
        firstNameServer = domainNameServers.get(position).getNameservers().getNameServerList().get(0);
        holder.serverText.setText(firstNameServer);
        searchDomain = domainNameServers.get(position).getSearchDomain();
        // An empty domain or the literal text (null), in any letter case, is shown as a *
        // wildcard; for example "(NULL)" displays *.
        if (TextUtils.isEmpty(searchDomain) || searchDomain.equalsIgnoreCase("(null)")) {
            holder.domainText.setText("*");
        } else {
            holder.domainText.setText(searchDomain);
        }
        // Both branches set the state explicitly because a recycled holder may still carry the
        // other state from an earlier row.
        if (editable) {
            enableRow(holder);
        } else {
            disableRow(holder);
        }
        holder.closeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The row is disabled while the dialog is open so a second tap cannot open another
                // confirmation; handleConfirm re-enables it.
                disableRow(holder);

                DialogHelper dialogHelper = new DialogHelper(this);
                String message = activity.getString(R.string.dialog_delete);
                Dialog dialog = dialogHelper.createGeneralDialog(activity, message,
                        activity.getString(R.string.all_yes_confirmation),
                        activity.getString(R.string.all_no));

                // Both dialog buttons end up here; handleConfirm tells them apart by view id.
                dialogHelper.setButtonClickListener(v -> handleConfirm(position,dialog,holder,v));
                // On a finishing activity no dialog is shown, so handleConfirm never runs and the
                // row stays disabled until it is bound again.
                if (!activity.isFinishing()) {
                    dialog.show();
                }

            }
            private void handleConfirm(int position, Dialog dialog, DnsViewHolder holder, View v) {

                // Only the confirm button deletes; any other button falls through to dismissal and
                // re-enabling.
                if (R.id.btn_done == v.getId()) {
                        DomainNameServer removed = domainNameServers.remove(position);
                        // The store gets the whole list after removal, not just the removed item;
                        // for example, with three servers and position 1 removed, two entries are
                        // written.
                        boolean status = dnsStore.updateDomainNameServers(enterprise, enterpriseName, domainNameServers);
                        if (status == true) {
                            // Update UI
                            notifyDataSetChanged();
                            if (listener != null) {
                                listener.onChanged(true);
                            }
                        } else {
                            // On a failed save the entry goes back at the same index, so the list
                            // again matches what the store holds and no refresh is needed.
                            domainNameServers.add(position, removed);
                        }
                    }
                    // Dismissal is guarded the same way as show; the row is then re-enabled
                    // whichever button was pressed.
                    if (!activity.isFinishing()) {
                        dialog.dismiss();
                   }
                   enableRow(holder);
            }
        });
    }

    // Inflates the item views
    @Override
    public DnsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view
        View v = LayoutInflater.from(parent.getContext())
                                    .inflate(R.layout.dns_card_layout, parent, false);
        // The view is inflated with attachToRoot false because RecyclerView attaches item views
        // itself; the holder then caches its child views.
        DnsViewHolder vh = new DnsViewHolder(v);
        return vh;
    }

    /**
     * Implemented by the host screen to learn that the saved server list changed.
     */
    public interface DataChangeListener {
        public void onChanged(boolean status);
    }

    public void setOnChangeListener(DataChangeListener listener)
    {
        this.listener = listener;
    }

}
