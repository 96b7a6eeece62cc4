/*
 * Fills the register form's date field with a picked date.
 */
package com.pritelio.ate.function.authen.register

import com.pritelio.ate.R
import com.pritelio.ate.customviews.EditViewClickDrawable
import com.pritelio.ate.utils.Utilities

class RegisterDateListener constructor  (private val fragment: RegisterFragment) : Utilities.DateSelectedListener{
    override fun getDateSelected(day: Int, month: Int, year: Int) {
        // Month gets one added, so day 5 and month 0 show as 5/1 before the year; a missing view
        // or field skips the write.
        fragment.view?.findViewById<EditViewClickDrawable>(R.id.fragment_register_ed_date_id)?.setText(day.toString()+"/"+(month+1).toString()+"/"+year.toString())
    }

}
