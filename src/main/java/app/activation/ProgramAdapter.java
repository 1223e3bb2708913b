/*
 * Adapter for a filterable list of program names with checkboxes. The shared selected list, not
 * the recycled views, records which names are checked. Each row's checkbox writes to that list
 * through CheckChangeListener, and a tap on the row goes to ClickActionListener with that row's
 * checkbox.
 */
package app.activation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cylavex.tifmt.R;

import java.util.ArrayList;

public final class ProgramAdapter extends ArrayAdapter<String> {
    public final LayoutInflater inflater;
    public final ArrayList<String> selected;

    public ProgramAdapter(Context context, String[] programList, LayoutInflater layoutInflater, ArrayList<String> marked) {
        super(context, R.layout.list_item_program, R.id.textProgramName, programList);
        this.inflater = layoutInflater;
        this.selected = marked;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;

        if (itemView == null) {
            itemView = inflater.inflate(R.layout.list_item_program, parent, false);
        }

        // getItem reads the adapter's current, possibly filtered items, so positions match what
        // the list shows after a search.
        String currentProgram = getItem(position);
        TextView textProgramName = itemView.findViewById(R.id.textProgramName);
        textProgramName.setText(currentProgram);

        CheckBox checkBox = itemView.findViewById(R.id.checkProgram);

        // The old listener is removed before the checked state is restored. Otherwise, restoring a
        // recycled row's checkbox would fire the previous row's listener and change the selection
        // for the wrong program.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(selected.contains(currentProgram));
        checkBox.setOnCheckedChangeListener(new CheckChangeListener(selected, currentProgram, 2));
        itemView.setOnClickListener(new ClickActionListener(checkBox, 1));

        return itemView;
    }
}
