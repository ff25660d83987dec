package app.monitor;

import static com.jalrenix.app.activities.DashboardFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.jalrenix.app.activities.ChildDetailsActivity;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.models.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The Activity log card and the child's contacts in it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class ContactsFragmentTest {

    @Test
    public void theChildsContactsCanBeCalledAndTexted() {
        parentWithChild(true, System.currentTimeMillis());
        ArrayList<Contact> contacts = new ArrayList<>();
        contacts.add(contact("Grandma", "+15550123"));
        contacts.add(contact("Coach Lee", "+15550456"));
        child().child("contacts").setValue(contacts);

        ChildDetailsActivity activity = openCard(R.id.cardActivityLog);
        ContactsFragment contactsFragment = contacts(activity);

        List<String> seen = texts(contactsFragment.contactsList);
        assertTrue(seen.containsAll(List.of("Grandma", "+15550123", "Coach Lee", "+15550456")));
        assertEquals(View.GONE, contactsFragment.emptyText.getVisibility());
        View second = contactsFragment.contactsList.getChildAt(1);
        second.findViewById(R.id.imgBtnCall).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550456", dial.getDataString());
        second.findViewById(R.id.imgBtnMessage).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:+15550456", sms.getDataString());
    }

    private static ContactsFragment contacts(ChildDetailsActivity activity) {
        ActivityLogFragment log = shown(activity);
        return (ContactsFragment) log.getChildFragmentManager().findFragmentById(R.id.contactsContainer);
    }

    private static Contact contact(String name, String number) {
        Contact contact = new Contact();
        contact.setContactName(name);
        contact.setContactNumber(number);
        return contact;
    }
}
