/*
 * Gson model of one purchase record read from JSON, with order, package and product IDs, an
 * amount, role details and two times.
 */
package com.pritelio.ate.models

import com.google.gson.annotations.SerializedName

/**
 * Amount comes in as a Long, with DisplayAmount as a separate string, and both times stay strings.
 * Gson matches each field by its capitalized JSON key, not by its Kotlin name.
 */
data class IAPGameResult(
    @SerializedName("OrderID")
    val orderID: String,
    @SerializedName("Package")
    val packageID: String,
    @SerializedName("ProductID")
    val productID: String,
    @SerializedName("Amount")
    val amount: Long,
    @SerializedName("DisplayAmount")
    val displayAmount: String,
    @SerializedName("Time")
    val time: String,
    @SerializedName("TimeSDKServer")
    val timeSDKServer: String,
    @SerializedName("Other")
    val other: String,
    @SerializedName("RoleID")
    val roleID: String,
    @SerializedName("RoleName")
    val RoleName: String
)
