/*
 * Callback that showAutoDialog runs whenever its dialog is dismissed.
 */
package com.pritelio.ate.base

interface DialogListener{
    fun onDimiss()
}
