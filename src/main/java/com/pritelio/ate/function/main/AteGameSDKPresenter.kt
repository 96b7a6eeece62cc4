/*
 * Adds nothing to BasePresenter; it only gives this screen a presenter type.
 */
package com.pritelio.ate.function.main

import com.pritelio.ate.base.BasePresenter

class AteGameSDKPresenter : BasePresenter() {
}
