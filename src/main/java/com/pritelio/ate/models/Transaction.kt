package com.pritelio.ate.models

import com.google.gson.annotations.SerializedName

/**
 * The transaction the server opens for a package before the store purchase ("r" of the
 * create-transaction call). A missing key still leaves non-null Kotlin fields null.
 */
data class Transaction(
    @SerializedName("TransactionID")
    val transactionID: String,
    @SerializedName("PackageID")
    val packageID: String,
    @SerializedName("StoreProductID")
    val storeProductID: String
)
