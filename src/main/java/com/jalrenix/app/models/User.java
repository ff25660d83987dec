/*
 * A signed-up account as stored under users/parents/<uid> or users/childs/<uid>: the display
 * name, the e-mail address and the profile image reference (a download URL or a resource URI).
 * Parent and Child extend it; the database maps it through its getters and setters.
 */
package com.jalrenix.app.models;

public class User {
    private String name;
    private String email;
    private String profileImage;

    public User() {
    }

    public User(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }
}
