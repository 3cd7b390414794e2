/*
 * Maps one row of the users table: names, email, a JSON map of MFA attributes, and creation and
 * modification times. It holds no link to devices or enrollments, so Device and MFAEnrollment
 * point to it and not the other way round. Its toString, which they embed, therefore ends here
 * without recursion.
 */
package net.veldevio.iv.db.entity;

import java.util.Date;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "users")
public class User {

    /**
     * Assigned by the database identity column on insert, so it is null before the user is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "user_id")
    private Long userId;

    @Column(name = "user_name")
    private String userName;

    @Column(name = "first_name")
    private String firstName;

    @Column(name = "last_name")
    private String lastName;

    @Column(name = "email")
    private String email;

    /**
     * A free-form JSON map stored through the "json" type; neither its keys nor the shape of its
     * values are checked here.
     */
    @Type(type = "json")
    @Column(name = "mfa_attributes", columnDefinition = "json")
    private Map<String, Object> mfaAttributes;

    /**
     * updatable = false, so updates never change created_on after the insert.
     */
    @Column(name = "created_on", updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdOn;

    /**
     * Named modified_on here, while Device and MFAEnrollment use updated_on.
     */
    @Column(name = "modified_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date modifiedOn;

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

    public Map<String, Object> getMfaAttributes() {
        return mfaAttributes;
    }

    public void setMfaAttributes(Map<String, Object> mfaAttributes) {
        this.mfaAttributes = mfaAttributes;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public Date getModifiedOn() {
        return modifiedOn;
    }

    public void setModifiedOn(Date modifiedOn) {
        this.modifiedOn = modifiedOn;
    }

    @Override
    public String toString() {
        // Prints every field, including the whole MFA attribute map.
        return "User{" +
                "userId=" + userId +
                ", userName='" + userName + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", email='" + email + '\'' +
                ", mfaAttributes=" + mfaAttributes +
                ", createdOn=" + createdOn +
                ", modifiedOn=" + modifiedOn +
                '}';
    }
}
