package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.verizon.trustedconnection.R;

import java.util.List;

/*
 * The RecyclerView attempts to read an adapter & generally, it calls
 * getItemCount , onCreateViewHolder & onBindViewHolder methods of the adapter
 */
public class HostAdapter extends RecyclerView.Adapter<HostAdapter.HostViewHolder> {

    /**
     * This field is static, so each new adapter replaces the list for every instance.
     */
    private static List<String> hosts;

    // Constructor
    public HostAdapter(List<String> hosts) {
        this.hosts = hosts;
    }

    // Holds the views of one row
    public static class HostViewHolder extends RecyclerView.ViewHolder {

        private final TextView hostText;

        // init the item view's
        public HostViewHolder(View itemView) {
            super(itemView);

            hostText = itemView.findViewById(R.id.host_item);
        }

        public TextView getHostText() {
            return hostText;
        }
    }

    // Returns the dataset size, the list of items
    // the number of item in the list
    @Override
    public int getItemCount() {
        // The list must not be null. Unlike DnsServerAdapter, there is no null check here.
        return hosts.size();
    }

    @Override
    public HostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item, parent, false);
        return new HostViewHolder(v);
    }

    @Override
    public void onBindViewHolder(HostViewHolder holder, int position) {
        // Rows only show text and have no click handling.
        holder.getHostText().setText(hosts.get(position));
    }


}
