/*
 * Sends form-encoded POST requests to payment endpoints and turns each JSON reply into a model
 * object for the caller. Each function queues its work with submitSubTask. It builds a PostRequest
 * to domainAPI joined with the caller's linkAPI, adds the app key, token, device, time, signature
 * and fixed client fields, and executes it. It then takes the text of the reply's "r" key and
 * parses it with Gson. The listener is then called through mainThreadCallback, with either the
 * parsed value and a null error, or a null value and the thrown exception. Callers must compute
 * time and sign beforehand; nothing here derives or checks them.
 */
package com.pritelio.ate.api

import com.pritelio.ate.AteGameSDK
import com.pritelio.ate.api.request.PostRequest
import com.pritelio.ate.constants.Constants
import com.pritelio.ate.models.IAPChecksResult
import com.pritelio.ate.models.IAPGameResult
import com.pritelio.ate.models.Package
import com.pritelio.ate.models.PaymentATEGameResult
import com.pritelio.ate.models.Transaction
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Every function sits in the companion object, so callers use the class without creating an
 * instance; submitSubTask, mainThreadCallback and domainAPI are used without qualification.
 */
class PaymentApi : BaseInteractor() {

    companion object {

        @JvmStatic
        @Synchronized
        fun getListDefinePackage(
            accessToken: String,
            deviceID: String,
            linkAPI: String,
            time: String,
            sign: String,
            listener: (response: List<Package>?, error: Exception?) -> Unit,
        ) {

            // Everything inside this block runs later on the task submitted here, so the listener
            // is the only way to receive the result or the error.
            submitSubTask {
                try {
                    // The URL is domainAPI, a slash, then linkAPI as given, so a linkAPI of
                    // "packages/list" targets domainAPI + "/packages/list". The same time value is
                    // sent as both RequestTime and ClientTimeRequest, next to the caller's Sign.
                    val response = PostRequest(
                        "$domainAPI/$linkAPI", "UTF-8"
                    ).addHeader("Content-Type", "application/x-www-form-urlencoded")
                        .addField(
                            "AppKey", AteGameSDK.appKey
                        )
                        .addField(
                            "AccessToken", accessToken
                        ).addField(
                            "DeviceID", deviceID
                        )
                        .addField(
                            "RequestTime", time
                        )
                        .addField(
                            "ClientTimeRequest", time
                        )
                        .addField(
                            "Sign", sign
                        )
                        .addField(
                            "Enviroment", "production"
                        )
                        .addField(
                            "VersionSDK", "1.0.0"
                        )
                        .addField(
                            "PackageName", AteGameSDK.packageName
                        )
                        .addField(
                            "ClientIP", Constants.CLIENT_IP
                        )
                        .addField(
                            "ClientOS", "android"
                        )
                        .addField(
                            "MacAddress", Constants.MAC_ADDRESS
                        ).execute()

                    // The reply must be a JSON object. getString throws if "r" is missing, and
                    // that exception reaches the catch below. The text of "r" is passed on as JSON
                    // for Gson to parse.
                    val jsonObject = JSONObject(response).getString("r")
                    // List<Package> loses its element type at runtime, so the anonymous TypeToken
                    // subclass captures the full generic type; without it Gson could not produce
                    // Package elements.
                    val checkBean = Gson().fromJson<List<Package>>(
                        jsonObject,
                        object : TypeToken<List<Package>>() {}.type
                    )
                    // The listener runs on the main thread even though the request ran on the
                    // background task.
                    mainThreadCallback {
                        listener.invoke(checkBean, null)
                    }

                } catch (e: Exception) {
                    // Network, JSON and Gson failures all end here, so the listener gets a null
                    // list and the exception instead of the error being thrown to the caller.
                    mainThreadCallback {
                        listener.invoke(null, e)
                    }
                }

            }

        }

        fun getCreateTrans(
            accessToken: String,
            packageID: String,
            serverID: String,
            deviceID: String,
            storeProductID: String?,
            linkAPI: String,
            time: String,
            sign: String,
            listener: (response: Transaction?, error: Exception?) -> Unit,
        ) {

            submitSubTask {
                // A null storeProductID becomes an empty string, so the StoreProductID field is
                // still sent, with an empty value, instead of being left out.
                var store_product_ids = storeProductID ?: ""
                try {
                    val response = PostRequest(
                        "$domainAPI/$linkAPI", "UTF-8"
                    ).addHeader("Content-Type", "application/x-www-form-urlencoded")
                        .addField(
                            "AppKey", AteGameSDK.appKey
                        )
                        .addField(
                            "AccessToken", accessToken
                        )
                        .addField(
                            "Package", packageID
                        )
                        .addField(
                            "ServerID", serverID
                        )
                        .addField(
                            "DeviceID", deviceID
                        )
                        .addField(
                            "StoreProductID", store_product_ids
                        )
                        .addField(
                            "RequestTime", time
                        )
                        .addField(
                            "ClientTimeRequest", time
                        )
                        .addField(
                            "Sign", sign
                        )
                        .addField(
                            "Enviroment", "production"
                        )
                        .addField(
                            "VersionSDK", "1.0.0"
                        )
                        .addField(
                            "PackageName", AteGameSDK.packageName
                        )
                        .addField(
                            "ClientIP", Constants.CLIENT_IP
                        )
                        .addField(
                            "ClientOS", "android"
                        )
                        .addField(
                            "MacAddress", Constants.MAC_ADDRESS
                        ).execute()

                    // Same reply shape as the package list: the payload is the text under "r".
                    val jsonObject = JSONObject(response).getString("r")

                    // Unlike the list call, a Class token is enough here because Transaction has
                    // no generic type parameters.
                    val checkBean =
                        Gson().fromJson(jsonObject, Transaction::class.java)

                    mainThreadCallback {
                        listener.invoke(checkBean, null)
                    }

                } catch (e: Exception) {
                    mainThreadCallback {
                        listener.invoke(null, e)
                    }
                }

            }

        }

        /**
         * Sends purchase data to the endpoint: the IAP order ID, product ID, signature and
         * receipt, together with the SDK transaction ID, order ID, server and role. The reply's
         * "r" payload is parsed as an IAPGameResult.
         */
        fun getChargeToGame(
            accessToken: String,
            transactionID: String,
            packageID: String,
            orderIDIAP: String,
            productID: String,
            signatureIAP: String,
            dataReceipt: String,
            orderID: String,
            serverID: String,
            roleID: String,
            roleName: String,
            clientOS: String,
            deviceID: String,
            otherData: String,
            linkAPI: String,
            time: String,
            sign: String,
            listener: (response: IAPGameResult?, error: Exception?) -> Unit,
        ) {

            submitSubTask {
                try {
                    // otherData is sent under the field name "Other". Every other argument is
                    // forwarded as given, with no change or check.
                    val response = PostRequest(
                        "$domainAPI/$linkAPI", "UTF-8"
                    ).addHeader("Content-Type", "application/x-www-form-urlencoded")
                        .addField(
                            "AppKey", AteGameSDK.appKey
                        )
                        .addField(
                            "AccessToken", accessToken
                        )
                        .addField(
                            "TransactionID", transactionID
                        )
                        .addField(
                            "Package", packageID
                        )
                        .addField(
                            "OrderIDIAP", orderIDIAP
                        )
                        .addField("ProductID", productID)
                        .addField("SignatureIAP", signatureIAP)
                        .addField("DataReceipt", dataReceipt)
                        .addField("OrderID", orderID)
                        .addField("ServerID", serverID)
                        .addField("RoleID", roleID)
                        .addField("RoleName", roleName)
                        .addField("Other", otherData)
                        .addField("ClientOS", "android")
                        .addField("ClientOS", clientOS)
                        .addField("DeviceID", deviceID)
                        .addField("RequestTime", time)
                        .addField("ClientTimeRequest", time)
                        .addField("Sign", sign)
                        .addField("Enviroment", "production")
                        .addField("VersionSDK", "1.0.0")
                        .addField("PackageName", AteGameSDK.packageName)
                        .addField("ClientIP", Constants.CLIENT_IP)
                        .addField("MacAddress", Constants.MAC_ADDRESS).execute()

                    // A reply without "r" throws here, so the listener gets the error rather than
                    // an empty IAPGameResult.
                    val jsonObject = JSONObject(response).getString("r")

                    val checkBean =
                        Gson().fromJson(jsonObject, IAPGameResult::class.java)

                    // The parsed result is handed to the listener on the main thread, following
                    // the same pattern as the other calls.
                    mainThreadCallback {
                        listener.invoke(checkBean, null)
                    }

                } catch (e: Exception) {

                    mainThreadCallback {
                        listener.invoke(null, e)
                    }
                }

            }

        }

        /**
         * Pays for packageID from a wallet and returns a PaymentATEGameResult. amount is a String
         * and is forwarded unchanged, so any formatting or range rules are left to the caller and
         * the server.
         */
        fun payFromWallet(
            accessToken: String,
            packageID: String,
            orderId: String,
            storeProductID: String?,
            serverID: String,
            deviceID: String,
            amount: String,
            linkAPI: String,
            time: String,
            sign: String,
            listener: (response: PaymentATEGameResult?, error: Exception?) -> Unit,
        ) {

            submitSubTask {
                // As in getCreateTrans, a null store product ID is sent as an empty StoreProductID
                // field.
                var productIAPs = storeProductID ?: ""
                try {
                    val response = PostRequest(
                        "$domainAPI/$linkAPI", "UTF-8"
                    ).addHeader("Content-Type", "application/x-www-form-urlencoded")
                        .addField(
                            "AppKey", AteGameSDK.appKey
                        )
                        .addField(
                            "AccessToken", accessToken
                        )
                        .addField(
                            "Package",
                            packageID
                        )
                        .addField(
                            "OrderID",
                            orderId
                        )
                        .addField(
                            "StoreProductID", productIAPs
                        )
                        .addField(
                            "Amount", amount
                        )
                        .addField(
                            "ServerID", serverID
                        )
                        .addField(
                            "ClientOS", "android"
                        )
                        .addField(
                            "DeviceID", deviceID
                        )
                        .addField(
                            "RequestTime", time
                        )
                        .addField(
                            "ClientTimeRequest", time
                        )
                        .addField(
                            "Sign", sign
                        )
                        .addField(
                            "Enviroment", "production"
                        )
                        .addField(
                            "VersionSDK", "1.0.0"
                        )
                        .addField(
                            "PackageName", AteGameSDK.packageName
                        )
                        .addField(
                            "ClientIP", Constants.CLIENT_IP
                        )
                        .addField(
                            "MacAddress", Constants.MAC_ADDRESS
                        ).execute()

                    // The payload is read from "r" exactly as in the other form-based calls.
                    val jsonObject = JSONObject(response).getString("r")

                    // Gson maps the "r" text onto PaymentATEGameResult. Keys in the text that
                    // match no field of that class are ignored.
                    val checkBean =
                        Gson().fromJson(jsonObject, PaymentATEGameResult::class.java)

                    mainThreadCallback {
                        listener.invoke(checkBean, null)
                    }

                } catch (e: Exception) {

                    // Any exception from building, sending or parsing the request is reported here
                    // with a null result.
                    mainThreadCallback {
                        listener.invoke(null, e)
                    }
                }

            }


        }

        /**
         * Unlike the other calls, this one sends no header or form fields, only the bare
         * PostRequest to the URL. It also reads the whole reply body rather than an "r" entry.
         */
        fun checkIAP_API(
            linkAPI: String,
            listener: (response: IAPChecksResult?, error: Exception?) -> Unit,
        ) {

            submitSubTask {
                try {
                    // execute() is called with nothing added, so the endpoint receives no app key,
                    // token or signature from this function.
                    val response = PostRequest(
                        "$domainAPI/$linkAPI", "UTF-8"
                    ).execute()

                    // Parsing into JSONObject first makes any body that is not a JSON object throw
                    // and go to the error path. Converting it back to a string then gives Gson the
                    // full object.
                    val jsonObject = JSONObject(response)
                    val checkBean =
                        Gson().fromJson(jsonObject.toString(), IAPChecksResult::class.java)

                    mainThreadCallback {
                        listener.invoke(checkBean, null)
                    }

                } catch (e: Exception) {
                    // The error branch matches the other functions: a null IAPChecksResult and the
                    // exception, delivered on the main thread.
                    mainThreadCallback {
                        listener.invoke(null, e)
                    }
                }
            }

        }

    }

}
