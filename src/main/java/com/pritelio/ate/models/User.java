package com.pritelio.ate.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The account the server returns under "r" after a login, register, sync or token lookup. It is
 * also stored as JSON in the SDK's preferences, so isSave is written and read back with it.
 */
public class User implements Serializable {

    @SerializedName("UserID")
    private String userId;
    @SerializedName("UserName")
    private String userName;
    @SerializedName("AccessToken")
    private String accessToken;
    @SerializedName("AccountType")
    private String accountType;
    @SerializedName("DisplayName")
    private String displayName;
    @SerializedName("Email")
    private String email;
    @SerializedName("PrimaryMobile")
    private String primaryMobile;
    @SerializedName("BirthDay")
    private String birthDay;
    @SerializedName("Address")
    private String address;
    @SerializedName("Gender")
    private String gender;
    @SerializedName("SyncAccount")
    private SyncAccount syncAccount;
    @SerializedName("IsSave")
    private boolean isSave;

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getPrimaryMobile() {
        return primaryMobile;
    }

    public String getBirthDay() {
        return birthDay;
    }

    public String getAddress() {
        return address;
    }

    public String getGender() {
        return gender;
    }

    public SyncAccount getSyncAccount() {
        return syncAccount;
    }

    public boolean isSave() {
        return isSave;
    }

    public void setSave(boolean save) {
        isSave = save;
    }

    /**
     * SyncQP: 0 (or absent) the account needs no syncing, 1 a quick-play account that may be
     * linked, 2 one that must be linked before playing on.
     */
    public static class SyncAccount implements Serializable {

        @SerializedName("SyncQP")
        private int syncQP;

        public int getSyncQP() {
            return syncQP;
        }
    }
}
