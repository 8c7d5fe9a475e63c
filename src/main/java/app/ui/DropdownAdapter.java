/*
 * Shows a list of strings in a RecyclerView and reports a tapped row to an ItemSelectListener.
 * Each bind attaches an ItemClickListener that carries the bound position. On click it posts an
 * ItemClickRunnable, which after a short delay reads this adapter's items and itemSelectListener
 * fields directly. It then calls onItemSelected with the position and that row's text.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.verizon.trustedconnection.R;

import java.util.List;

public class DropdownAdapter extends RecyclerView.Adapter<DropdownAdapter.DropdownViewHolder> {

    public interface ItemSelectListener {
        void onItemSelected(int position, String object);
    }

    /**
     * Package-private so ItemClickRunnable can read the list and the listener when it delivers a
     * selection.
     */
    List<String> items;
    Context context;
    /**
     * Must be set before any row is tapped, because the runnable calls it without a null check.
     */
    ItemSelectListener itemSelectListener;

    public DropdownAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    public static class DropdownViewHolder extends RecyclerView.ViewHolder {

        private final TextView textView;
        private final LinearLayout itemLayout;

        public DropdownViewHolder(View itemView) {
            super(itemView);

            textView = itemView.findViewById(R.id.itemText);
            itemLayout = itemView.findViewById(R.id.item);
        }

        public LinearLayout getItemLayout() {
            return itemLayout;
        }

        public TextView getTextView() {
            return textView;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull DropdownViewHolder holder, int position) {
        holder.getTextView().setText(items.get(position));
        // A new listener is made on every bind so the position it carries matches the row's
        // current data.
        holder.getItemLayout().setOnClickListener(new ItemClickListener(this, position));
    }

    @NonNull
    @Override
    public DropdownViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dropdown_items, parent, false);
        return new DropdownViewHolder(view);
    }

    public void setItemSelectListener(ItemSelectListener itemSelectListener) {
        this.itemSelectListener = itemSelectListener;
    }

    public void updateItems(List<String> items) {
        // Changes the list given to the constructor in place, so that list must be mutable, and
        // the caller sees the new contents too.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }
}
