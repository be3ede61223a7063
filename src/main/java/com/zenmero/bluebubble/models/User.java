/*
 * Holds a user's profile, parsed from a server JSON object or filled through setters, and Session
 * both writes it to preferences and rebuilds it from them. Every JSON key is read in its own try
 * block, and a missing or malformed one falls back to "" for text, false for the loyalty flag and
 * 1 for the account type. The getters for email, password, Facebook ID and PIN turn null into "",
 * so callers can compare them without null checks.
 */
package com.zenmero.bluebubble.models;

import com.zenmero.bluebubble.webservice.Params;

import java.io.Serializable;

import org.json.JSONObject;

public class User implements Params, Serializable {
    /**
     * Public and mutable, so any code can switch stack-trace printing off for all later parses.
     */
    public static boolean debug = true;
    private String id, firstName, lastName, phone, email, gender, deviceId, password, facebookID, pin;
    private boolean loyaltySW;
    private int accountType;

    public User() {

    }

    /**
     * Unlike Trip and PaymentTransaction, no field is left null after this constructor, because
     * each failure sets an explicit default.
     */
    public User(JSONObject user) {
        try {
            setId(user.getString("ID"));
        } catch (Exception e) {
            if (debug) if (e != null) e.printStackTrace();
            setId("");
        }

        try {
            setFirstName(user.getString("FirstName"));
        } catch (Exception e) {
            if (debug) if (e != null) e.printStackTrace();
            setFirstName("");
        }
        try {
            setLastName(user.getString("LastName"));
        } catch (Exception e) {
            if (debug) if (e != null) e.printStackTrace();
            setLastName("");
        }
        try {
            setPhone(user.getString("Phone"));
        } catch (Exception e) {
            if (debug) if (e != null) e.printStackTrace();
            setPhone("");
        }
        try {
            // The key is "EMail" here, while Session stores the address under "Email".
            setEmail(user.getString("EMail"));
        } catch (Exception e) {
            if (debug) if (e != null) e.printStackTrace();
            setEmail("");
        }
        try {
            setGender(user.getString("Gender"));
        } catch (Exception e) {
            if (debug) if (e != null) e.printStackTrace();
            setGender("");
        }
        try {
            setDeviceId(user.getString("DeviceID"));
        } catch (Exception e) {
            if (debug) if (e != null) e.printStackTrace();
            setDeviceId("");
        }
        try {
            setLoyaltySW(user.getBoolean("LoyaltySW"));
        } catch (Exception e) {
            if (debug) if (e != null) e.printStackTrace();
            setLoyaltySW(false);
        }
        try {
            setAccountType(user.getInt("AccountType"));
        } catch (Exception e) {
            if (debug) if (e != null) e.printStackTrace();
            // Account type 1 is also the default Session reads back when none is stored.
            setAccountType(1);
        }
        try {
            setPassword(user.getString("Password"));
        } catch (Exception e) {
            // A missing password is not printed, even when debug is on.
            setPassword("");
        }
        try {
            setFacebookID(user.getString("FacebookID"));
        } catch (Exception e) {
            if (debug) if (e != null) e.printStackTrace();
            setFacebookID("");
        }

        try {
           setPin(user.getString("PIN"));
        } catch (Exception e) {
            if (debug) if (e != null) e.printStackTrace();
            setPin("");
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {return email == null ? "": email;}

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public boolean isLoyaltySW() {
        return loyaltySW;
    }

    public void setLoyaltySW(boolean loyaltySW) {
        this.loyaltySW = loyaltySW;
    }

    public int getAccountType() {
        return accountType;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    /**
     * Session.isAuthorizedByServer compares this value with "", relying on null becoming "" here.
     */
    public String getPassword() { return password == null ? "" : password; }

    public void setPassword(String password) { this.password = password; }

    public String getFacebookID() { return facebookID == null ? "" : facebookID; }

    public void setFacebookID(String facebookID) { this.facebookID = facebookID; }

    public String getPin() {
        return pin == null ? "" : pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
