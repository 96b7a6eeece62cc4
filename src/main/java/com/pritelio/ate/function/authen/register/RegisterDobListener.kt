/*
 * Fills the register form's date-of-birth field with a picked date.
 */
package com.pritelio.ate.function.authen.register

import com.pritelio.ate.R
import com.pritelio.ate.customviews.EditViewClickDrawable
import com.pritelio.ate.utils.Utilities

class RegisterDobListener constructor (private val fragment: RegisterFragment): Utilities.DateSelectedListener {
    override fun getDateSelected(day: Int, month: Int, year: Int) {
        // Same day/month/year text as the date field, with month plus one and no zero padding;
        // nothing is written when the view is null.
        fragment.view?.findViewById<EditViewClickDrawable>(R.id.fragment_register_ed_dob)?.setText(day.toString() + "/" + ( month + 1).toString() + "/" + year.toString())
    }

}
