package com.pritelio.ate

import java.io.Serializable

/**
 * Class to contain params for open game or maintain Action
 * @param   action Sdk action to open game or notify for User
 * @param   isForceShowLogin Check for show login or notify account for user
 * @param   paramsData Param action optional data
 */
data class Request(var action: String = "sdk-login",
                         var isForceShowLogin: Boolean = false,
                         var paramsData : Serializable? = null) :Serializable
