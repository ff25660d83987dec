/*
 * Holds the name, number and initials views of a contact row and wires the call and message
 * buttons once at creation, with action types 0 and 1, to ContactActionListener. Both buttons are
 * cast to ImageButton and used without null checks, so the contact layout must include them.
 */
package app.ui.adapters;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalrenix.app.kids.R;

import androidx.recyclerview.widget.RecyclerView;

public final class ContactViewHolder extends RecyclerView.ViewHolder {
    public final RecyclerListAdapter adapter;
    public final TextView backgroundText;
    public final TextView numberText;
    public final TextView nameText;

    public ContactViewHolder(RecyclerListAdapter adapter, View view) {
        super(view);
        // ContactActionListener reads the adapter's items and callbacks through this field.
        this.adapter = adapter;
        this.nameText = view.findViewById(R.id.txtContactName);
        this.numberText = view.findViewById(R.id.txtContactNumber);
        this.backgroundText = view.findViewById(R.id.txtContactBackground);
        ((ImageButton) view.findViewById(R.id.imgBtnCall)).setOnClickListener(new ContactActionListener(this, 0));
        ((ImageButton) view.findViewById(R.id.imgBtnMessage)).setOnClickListener(new ContactActionListener(this, 1));
    }
}
