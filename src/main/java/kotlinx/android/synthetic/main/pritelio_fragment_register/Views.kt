/*
 * Gives register-screen code typed access to its layout's views by id name, as getter properties
 * on Fragment. A wildcard import of this package brings in all of them. Each read casts the result
 * with Class.cast, which passes null through and throws ClassCastException when the view has
 * another type. findView is private to this file, so a helper with the same name in another
 * synthetic package does not clash with it.
 */
package kotlinx.android.synthetic.main.pritelio_fragment_register

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.pritelio.ate.R
import com.pritelio.ate.customviews.EditViewClickDrawable

/*
 * The views of RegisterFragment's layout (pritelio_fragment_register), reached by id name, as
 * Kotlin Android Extensions used to generate them. As there, each one is looked up in the
 * fragment's current view and is null while the fragment has no view; the types are platform
 * types (View!), so callers may use them directly or with ?. and == null checks.
 */

private fun Fragment.findView(id: Int): View? = view?.findViewById(id)

/**
 * Nothing is cached: every read searches the view tree again. Code that uses a view many times in
 * one pass can keep it in a local.
 */
val Fragment.fragment_register_main_scrollview get() = ScrollView::class.java.cast(findView(R.id.fragment_register_main_scrollview))

/**
 * The cast is checked only when the property is read. If this id's element in XML becomes a type
 * other than LinearLayout or a subclass, it fails at runtime, not at compile time.
 */
val Fragment.fragment_register_ll_center get() = LinearLayout::class.java.cast(findView(R.id.fragment_register_ll_center))

val Fragment.fragment_register_ll_input get() = LinearLayout::class.java.cast(findView(R.id.fragment_register_ll_input))

val Fragment.fragment_register_ll_main_input get() = LinearLayout::class.java.cast(findView(R.id.fragment_register_ll_main_input))

val Fragment.fragment_register_ll_logo get() = LinearLayout::class.java.cast(findView(R.id.fragment_register_ll_logo))

val Fragment.fragment_register_ll_logo_left get() = LinearLayout::class.java.cast(findView(R.id.fragment_register_ll_logo_left))

val Fragment.fragment_register_ll_logo_right get() = LinearLayout::class.java.cast(findView(R.id.fragment_register_ll_logo_right))

val Fragment.fragment_register_iv_logo get() = ImageView::class.java.cast(findView(R.id.fragment_register_iv_logo))

val Fragment.pritelio_register_back get() = ImageView::class.java.cast(findView(R.id.pritelio_register_back))

val Fragment.pritelio_register_close get() = ImageView::class.java.cast(findView(R.id.pritelio_register_close))

/**
 * Before onCreateView returns, or after onDestroyView, this reads null, and using .text on it
 * directly then throws a NullPointerException. Callbacks that can outlive the view should use ?.
 * instead.
 */
val Fragment.fragment_register_ed_account get() = EditText::class.java.cast(findView(R.id.fragment_register_ed_account))

val Fragment.fragment_register_ed_pass get() = EditText::class.java.cast(findView(R.id.fragment_register_ed_pass))

val Fragment.fragment_register_iv_eye get() = ImageView::class.java.cast(findView(R.id.fragment_register_iv_eye))

val Fragment.fragment_register_view_pass_spacing get() = View::class.java.cast(findView(R.id.fragment_register_view_pass_spacing))

/**
 * This confirm-password group and the portrait one below use separate ids. An id that is not in
 * the inflated layout reads as null, so code that touches both sets must check each.
 */
val Fragment.fragment_register_el_confirmPassword get() = RelativeLayout::class.java.cast(findView(R.id.fragment_register_el_confirmPassword))

val Fragment.fragment_register_ed_Confirmpass get() = EditText::class.java.cast(findView(R.id.fragment_register_ed_Confirmpass))

val Fragment.fragment_register_iv_eye_confirm get() = ImageView::class.java.cast(findView(R.id.fragment_register_iv_eye_confirm))

val Fragment.fragment_register_portrait_el_confirmPassword get() = RelativeLayout::class.java.cast(findView(R.id.fragment_register_portrait_el_confirmPassword))

val Fragment.fragment_register_portrait_ed_Confirmpass get() = EditText::class.java.cast(findView(R.id.fragment_register_portrait_ed_Confirmpass))

val Fragment.fragment_register_portrait_iv_eye_confirm get() = ImageView::class.java.cast(findView(R.id.fragment_register_portrait_iv_eye_confirm))

val Fragment.fragment_register_ed_email get() = EditText::class.java.cast(findView(R.id.fragment_register_ed_email))

val Fragment.fragment_register_ed_phone get() = EditText::class.java.cast(findView(R.id.fragment_register_ed_phone))

val Fragment.fragment_register_tv_info_user get() = TextView::class.java.cast(findView(R.id.fragment_register_tv_info_user))

val Fragment.fragment_register_ll_info_user get() = LinearLayout::class.java.cast(findView(R.id.fragment_register_ll_info_user))

val Fragment.fragment_register_ed_fullname get() = EditText::class.java.cast(findView(R.id.fragment_register_ed_fullname))

/**
 * Cast to EditViewClickDrawable, so the view with this id must be that class or a subclass; a
 * plain EditText here throws ClassCastException.
 */
val Fragment.fragment_register_ed_dob get() = EditViewClickDrawable::class.java.cast(findView(R.id.fragment_register_ed_dob))

val Fragment.fragment_register_ed_id get() = EditText::class.java.cast(findView(R.id.fragment_register_ed_id))

val Fragment.fragment_register_ed_date_id get() = EditViewClickDrawable::class.java.cast(findView(R.id.fragment_register_ed_date_id))

val Fragment.fragment_register_ed_address get() = EditText::class.java.cast(findView(R.id.fragment_register_ed_address))

/**
 * RadioGroup.checkedRadioButtonId gives the checked child's id, or -1 while none is checked.
 * Compare it with R.id values, not with these views.
 */
val Fragment.fragment_register_rg_gender get() = RadioGroup::class.java.cast(findView(R.id.fragment_register_rg_gender))

val Fragment.fragment_register_rdo_male get() = RadioButton::class.java.cast(findView(R.id.fragment_register_rdo_male))

val Fragment.fragment_register_rdo_female get() = RadioButton::class.java.cast(findView(R.id.fragment_register_rdo_female))

val Fragment.fragment_register_rdo_other get() = RadioButton::class.java.cast(findView(R.id.fragment_register_rdo_other))

/**
 * isChecked reads the box's state at the time of the call, because the getter looks the view up
 * anew.
 */
val Fragment.fragment_register_ck_policy get() = CheckBox::class.java.cast(findView(R.id.fragment_register_ck_policy))

val Fragment.fragment_register_tv_policy get() = TextView::class.java.cast(findView(R.id.fragment_register_tv_policy))

val Fragment.fragment_register_tv_register get() = TextView::class.java.cast(findView(R.id.fragment_register_tv_register))

val Fragment.fragment_register_tv_quick_play get() = TextView::class.java.cast(findView(R.id.fragment_register_tv_quick_play))

val Fragment.fragment_register_ll_login_fb get() = LinearLayout::class.java.cast(findView(R.id.fragment_register_ll_login_fb))

val Fragment.fragment_register_iv_fb get() = ImageView::class.java.cast(findView(R.id.fragment_register_iv_fb))

val Fragment.fragment_register_tv_login_fb get() = TextView::class.java.cast(findView(R.id.fragment_register_tv_login_fb))

val Fragment.fragment_register_ll_login_google get() = LinearLayout::class.java.cast(findView(R.id.fragment_register_ll_login_google))

val Fragment.fragment_register_iv_gg get() = ImageView::class.java.cast(findView(R.id.fragment_register_iv_gg))

val Fragment.fragment_register_tv_login_google get() = TextView::class.java.cast(findView(R.id.fragment_register_tv_login_google))

/**
 * Each property name equals its id name, and the R.id reference is all that ties the getter to the
 * layout. Renaming an id in XML means changing its R.id reference here too, or the build fails on
 * the unresolved id.
 */
val Fragment.fragment_register_tv_login get() = TextView::class.java.cast(findView(R.id.fragment_register_tv_login))
