/*
 * Animation subclass with no body, so it adds nothing to Animation.
 */
package com.pritelio.ate.function.authen.syncaccount

import android.view.animation.Animation

class SyncAccountAnimation : Animation()
