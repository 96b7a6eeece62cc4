/*
 * Single-method contract for back-press handling that returns a Boolean.
 */
package com.pritelio.ate.base

interface IOnBackPressed {
    fun onBackPressed(): Boolean
}
