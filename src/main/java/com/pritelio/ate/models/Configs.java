package com.pritelio.ate.models;

import com.google.gson.annotations.SerializedName;

/**
 * The master config the server returns under "r". The user_* and urlIAP* values are API paths
 * joined to domainApi; URL_IAP_Track may also be a full address.
 */
public class Configs {

    @SerializedName("DomainApi")
    private String domainApi;
    @SerializedName("User_Login")
    private String user_Login;
    @SerializedName("User_Register")
    private String user_Register;
    @SerializedName("User_RegisterDevice")
    private String user_RegisterDevice;
    @SerializedName("User_FaceBookLogin")
    private String user_FaceBookLogin;
    @SerializedName("User_GoogleLogin")
    private String user_GoogleLogin;
    @SerializedName("User_Logout")
    private String user_Logout;
    @SerializedName("User_GetByToken")
    private String user_GetByToken;
    @SerializedName("User_LostPassword")
    private String user_LostPassword;
    @SerializedName("User_SynUser")
    private String user_SynUser;
    @SerializedName("User_SynDevice_FromFacebook")
    private String user_SynDevice_FromFacebook;
    @SerializedName("User_SynDevice_FromGoogle")
    private String user_SynDevice_FromGoogle;
    @SerializedName("UrlIAPIAPCheck")
    private String urlIAPIAPCheck;
    @SerializedName("UrlIAPDefinePackage")
    private String urlIAPDefinePackage;
    @SerializedName("UrlIAPCreateTrans")
    private String urlIAPCreateTrans;
    @SerializedName("UrlIAPChargeToGame")
    private String urlIAPChargeToGame;
    @SerializedName("UrlIAPWapTopup")
    private String urlIAPWapTopup;
    @SerializedName("UrlPolicy")
    private String urlPolicy;
    /** Support contacts put in place of {PhoneSupport} / {EmailSupport} in server messages. */
    @SerializedName("PhoneSupport")
    private String phoneSupport;
    @SerializedName("EmailSupport")
    private String emailSupport;

    /** Read as a field: a getter would not keep this name on the Kotlin side. */
    @SerializedName("URL_IAP_Track")
    public String URL_IAP_Track;
    /** 0: the register and sync forms ask for no more info, 1 or 2: they ask for it. */
    @SerializedName("IsRequireMoreInfo")
    private int isRequireMoreInfo;
    @SerializedName("SDKShowConfig")
    private SDKShowConfig sdkShowConfig;
    @SerializedName("ExtraValue")
    private ExtraValue extraValue;

    public String getDomainApi() {
        return domainApi;
    }

    public String getUser_Login() {
        return user_Login;
    }

    public String getUser_Register() {
        return user_Register;
    }

    public String getUser_RegisterDevice() {
        return user_RegisterDevice;
    }

    public String getUser_FaceBookLogin() {
        return user_FaceBookLogin;
    }

    public String getUser_GoogleLogin() {
        return user_GoogleLogin;
    }

    public String getUser_Logout() {
        return user_Logout;
    }

    public String getUser_GetByToken() {
        return user_GetByToken;
    }

    public String getUser_LostPassword() {
        return user_LostPassword;
    }

    public String getUser_SynUser() {
        return user_SynUser;
    }

    public String getUser_SynDevice_FromFacebook() {
        return user_SynDevice_FromFacebook;
    }

    public String getUser_SynDevice_FromGoogle() {
        return user_SynDevice_FromGoogle;
    }

    public String getUrlIAPIAPCheck() {
        return urlIAPIAPCheck;
    }

    public String getUrlIAPDefinePackage() {
        return urlIAPDefinePackage;
    }

    public String getUrlIAPCreateTrans() {
        return urlIAPCreateTrans;
    }

    public String getUrlIAPChargeToGame() {
        return urlIAPChargeToGame;
    }

    public String getUrlIAPWapTopup() {
        return urlIAPWapTopup;
    }

    public String getUrlPolicy() {
        return urlPolicy;
    }

    public String getPhoneSupport() {
        return phoneSupport;
    }

    public String getEmailSupport() {
        return emailSupport;
    }

    public int isRequireMoreInfo() {
        return isRequireMoreInfo;
    }

    public SDKShowConfig getSDKShowConfig() {
        return sdkShowConfig;
    }

    public ExtraValue getExtraValue() {
        return extraValue;
    }

    /** Which login ways the login and register screens offer: 1 shown, anything else hidden. */
    public static class SDKShowConfig {

        @SerializedName("IsShowAccount")
        private int isShowAccount;
        @SerializedName("IsShowQuickPlay")
        private int isShowQuickPlay;
        @SerializedName("IsShowFB")
        private int isShowFB;
        @SerializedName("IsShowGG")
        private int isShowGG;

        public int isShowAccount() {
            return isShowAccount;
        }

        public int isShowQuickPlay() {
            return isShowQuickPlay;
        }

        public int isShowFB() {
            return isShowFB;
        }

        public int isShowGG() {
            return isShowGG;
        }
    }

    public static class ExtraValue {

        /** The news label's text and the page it opens. */
        @SerializedName("FlagNews")
        private Event flagNews;
        /**
         * The Play license key the billing client checks purchases with. Kotlin reaches it both
         * as the field and, through the getter, as iaP_Android_PublicKey.
         */
        @SerializedName("IAP_Android_PublicKey")
        public String IAP_Android_PublicKey;

        public Event getFlagNews() {
            return flagNews;
        }

        public String getIAP_Android_PublicKey() {
            return IAP_Android_PublicKey;
        }
    }
}
