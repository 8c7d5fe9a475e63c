package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.verizon.trustedconnection.R;
import com.eltator.sase.activities.ManageEnterpriseActivity;
import com.eltator.sase.utils.GeneralUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * The RecyclerView attempts to read an adapter & generally, it calls
 * getItemCount , onCreateViewHolder & onBindViewHolder methods of the adapter
 */
public class SiteAdapter extends RecyclerView.Adapter<SiteAdapter.SiteViewHolder> {

    /**
     * The site list is static and shared by all instances. The static view holder's click listener
     * finds its activity from the row's view.
     */
    private static List<String> siteNames;

    // Constructor
    public SiteAdapter(List<String> siteNames, Activity activity) {
        // Each new adapter replaces the list for every instance.
        SiteAdapter.siteNames = siteNames;
    }

    @Override
    public void onBindViewHolder(@NonNull SiteViewHolder holder, int position) {
        holder.getNameText().setText(siteNames.get(position));
        // Only the last row hides its divider. The others set it back to visible because holders
        // are recycled.
        if ((siteNames.size() - 1) == position) {
            holder.getDivider().setVisibility(View.GONE);
        } else {
            holder.getDivider().setVisibility(View.VISIBLE);
        }

    }

    // Inflates the one item view
    @NonNull
    @Override
    public SiteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_sa_server, parent, false);
        return new SiteViewHolder(v);
    }

    public void updateNames(List<String> siteNamess)
    {
        this.siteNames.clear();
        this.siteNames.addAll(siteNamess);
        notifyDataSetChanged();
    }

    // Returns the dataset size, the list of items
    @Override
    public int getItemCount() {
        return siteNames.size();
    }

    public static class SiteViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameText;
        private final View divider;

        // init the item view's
        public SiteViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.tv_name);
            divider = itemView.findViewById(R.id.line);

            // The enterprise name sent on is the text shown in the row, not the list entry.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Map<String, String> params = new HashMap<>();
                    // The key "enterpriseName" is the name that ManageEnterpriseActivity receives
                    // the value under.
                    params.put("enterpriseName", nameText.getText().toString());
                    Activity activity = findActivity(view.getContext());
                    GeneralUtils enterpriseUtils = new GeneralUtils(activity.getBaseContext());
                    // Invoke Manage Enterprise Activity
                    enterpriseUtils.startActivity(activity, ManageEnterpriseActivity.class, params);
                }
            });
        }

        public View getDivider() {
            return divider;
        }

        private static Activity findActivity(Context context) {
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
            return null;
        }


        public TextView getNameText() {
            return nameText;
        }

    }
}
