package kotlinx.android.synthetic.main.pritelio_fragment_auth

import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.pritelio.ate.R

/*
 * The views of AuthFragment's layout (pritelio_fragment_auth), reached by id name, as Kotlin
 * Android Extensions used to generate them. As there, each one is looked up in the fragment's
 * current view and is null while the fragment has no view; the types are platform types (View!),
 * so callers may use them directly or with ?. and == null checks.
 */

private fun Fragment.findView(id: Int): View? = view?.findViewById(id)

val Fragment.pritelio_fragment_auth get() = View::class.java.cast(findView(R.id.pritelio_fragment_auth))

val Fragment.fragment_auth_vpAuth get() = ViewPager::class.java.cast(findView(R.id.fragment_auth_vpAuth))

val Fragment.fragment_auth_frContainer get() = FrameLayout::class.java.cast(findView(R.id.fragment_auth_frContainer))

val Fragment.pritelio_fragment_auth_progressbar get() = ProgressBar::class.java.cast(findView(R.id.pritelio_fragment_auth_progressbar))
