/*
 * Handles the call and message buttons on a contact row: type 0 opens the dialer and any other
 * type opens messaging for the contact at the holder's current position. The adapter's callbacks
 * must be a ContactsFragment, which starts the intent so it runs from that fragment's activity.
 */
package app.ui.adapters;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.jalrenix.app.models.Contact;

import app.callbacks.ContactsCallback;
import app.monitor.ContactsFragment;

public final class ContactActionListener implements View.OnClickListener {
    public final int actionType;
    public final ContactViewHolder holder;

    public ContactActionListener(ContactViewHolder holder, int actionType) {
        this.actionType = actionType;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        switch (this.actionType) {
            case 0:
                RecyclerListAdapter callAdapter = this.holder.adapter;
                ContactsCallback callClick = (ContactsCallback) callAdapter.callbacks;
                int callPos = this.holder.getAdapterPosition();
                if (callPos < 0) {
                    return;
                }
                // The contact is looked up by position at click time, so the number matches the
                // row as it is now.
                String callNumber = ((Contact) callAdapter.items.get(callPos)).getContactNumber();
                Fragment callFragment = (ContactsFragment) callClick;
                // ACTION_DIAL only fills the number into the dialer and does not place the call,
                // so no call permission is needed.
                Intent callIntent = new Intent("android.intent.action.DIAL");
                callIntent.setData(Uri.parse("tel:" + callNumber));
                callFragment.startActivity(callIntent);
                break;
            default:
                RecyclerListAdapter msgAdapter = this.holder.adapter;
                ContactsCallback msgClick = (ContactsCallback) msgAdapter.callbacks;
                int msgPos = this.holder.getAdapterPosition();
                if (msgPos < 0) {
                    return;
                }
                String smsNumber = ((Contact) msgAdapter.items.get(msgPos)).getContactNumber();
                Fragment msgFragment = (ContactsFragment) msgClick;
                Intent smsIntent = new Intent("android.intent.action.VIEW");
                // A sms: URI with ACTION_VIEW opens the default messaging app addressed to the
                // number.
                smsIntent.setData(Uri.parse("sms:" + smsNumber));
                msgFragment.startActivity(smsIntent);
                break;
        }
    }
}
