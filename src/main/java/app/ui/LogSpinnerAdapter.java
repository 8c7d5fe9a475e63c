/*
 * Supplies spinner rows for a list of mode names, each drawn from the troubleshoot_spinner_items
 * layout. Labels are shown as given, except under a right-to-left layout direction. There the
 * known English values are swapped for their string resources.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.verizon.trustedconnection.R;

import java.util.List;

public class LogSpinnerAdapter extends BaseAdapter {

    /**
     * Held by reference; getCount and getView read it live, so they always reflect the caller's
     * current list.
     */
    List<String> items;
    Context context;

    public LogSpinnerAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Rows expose no item object and every id is 0; callers read the list directly.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A fresh view is inflated on every call instead of reusing the supplied view, and no
        // parent is passed to inflate.
        View view1 = LayoutInflater.from(context).inflate(R.layout.troubleshoot_spinner_items, null);
        TextView textView = view1.findViewById(R.id.itemText);

        // Translation happens only in RTL, and left-to-right layouts always show the raw text. For
        // example, "Low" in RTL shows R.string.log_mode_low, while "Debug" falls to default and
        // shows as is.
        if (context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                switch (items.get(i)) {
                    case "Medium":
                        textView.setText(context.getResources().getString(R.string.log_mode_medium));
                        break;
                    case "Low":
                        textView.setText(context.getResources().getString(R.string.log_mode_low));
                        break;
                    case "High":
                        textView.setText(context.getResources().getString(R.string.log_mode_high));
                        break;
                    case "Open":
                        textView.setText(context.getResources().getString(R.string.fail_mode_open));
                        break;
                    case "Close":
                        textView.setText(context.getResources().getString(R.string.fail_mode_close));
                        break;
                    default:
                        textView.setText(items.get(i));
                        break;
                }
        } else {
            textView.setText(items.get(i));
        }
        return view1;
    }
}
