/*
 * Carries one user's identity fields and MFA attributes as a plain bean, with a getter and setter
 * for each private field, the shape Jackson needs to map it to and from JSON by property name.
 */
package net.veldevio.iv.mfa.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Jackson leaves null fields out of the JSON it writes, so a user with only userId set becomes
 * just {"userId":7}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class User {

    private Long userId;
    private String userName;
    private String firstName;
    private String lastName;
    private String email;
    private MFAAttributes mfaAttributes;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public MFAAttributes getMfaAttributes() {
        return mfaAttributes;
    }

    public void setMfaAttributes(MFAAttributes mfaAttributes) {
        this.mfaAttributes = mfaAttributes;
    }

    @Override
    public String toString() {
        // Concatenation prints unset fields as null and nests whatever mfaAttributes' own toString
        // returns.
        return "User{" +
                "userId=" + userId +
                ", userName='" + userName + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", email='" + email + '\'' +
                ", mfaAttributes=" + mfaAttributes +
                '}';
    }
}
