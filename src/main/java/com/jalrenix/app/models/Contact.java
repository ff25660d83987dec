/*
 * One entry of a child's contact list (users/childs/<uid>/contacts/<n>): the name and the phone
 * number as the child's device uploaded them.
 */
package com.jalrenix.app.models;

public class Contact {
    private String contactName;
    private String contactNumber;

    public Contact() {
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }
}
