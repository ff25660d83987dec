/*
 * Extends User with a phone number, a country and a profile image reference for a parent account.
 */
package com.jalrenix.app.models;

public class Parent extends User {
    private String phoneNumber, country;
    /**
     * Holds the literal "default" until setProfileImage replaces it; the two overrides below read
     * and write this field.
     */
    private String  profileImage = "default";

    public Parent() {
    }

    public String getCountry() {
        return country;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public String getProfileImage() {
        return profileImage;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    /**
     * Leaves country and phoneNumber null; email and password go to the User constructor.
     */
    public Parent(String email, String password) {
        super(email, password);
    }

    public Parent(String email, String password, String country, String phoneNumber) {
        super(email, password);
        this.country = country;
        this.phoneNumber = phoneNumber;
    }
}
