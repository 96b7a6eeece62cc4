package com.pritelio.ate.models;

import com.google.gson.annotations.SerializedName;

/**
 * One package of the payment list ("r" of the define-package call). A package is sold on one
 * client OS; productIDStore is its product id in that OS's store.
 */
public class Package {

    @SerializedName("PackageID")
    private String packageID;
    @SerializedName("Title")
    private String title;
    @SerializedName("Desc")
    private String desc;
    @SerializedName("Image")
    private String image;
    @SerializedName("ValueVND")
    private float valueVND;
    @SerializedName("ClientOS")
    private String clientOS;
    @SerializedName("ProductIDStore")
    private String productIDStore;

    public String getPackageID() {
        return packageID;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getImage() {
        return image;
    }

    public float getValueVND() {
        return valueVND;
    }

    public String getClientOS() {
        return clientOS;
    }

    public String getProductIDStore() {
        return productIDStore;
    }
}
