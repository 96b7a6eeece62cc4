/*
 * Result listener with three outcomes: success with a nullable RESULT, cancellation, or an
 * AteGameException.
 */
package com.pritelio.ate

interface AteGameCallback<RESULT> {

    fun onSuccess(result: RESULT?)

    fun onCancel()

    fun onError(error: AteGameException)

}
