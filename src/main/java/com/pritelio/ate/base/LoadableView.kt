/*
 * Contract for showing and hiding loading, which BasePresenter holds through attachView.
 */
package com.pritelio.ate.base

interface LoadableView {
    fun showLoading()
    fun hideLoading()
}
