/*
 * Backs a three-page pager with a first, a login and a register fragment, each built once with the
 * adapter and returned again on every request, so page content and titles come from the same
 * instances.
 */
package com.pritelio.ate.function.authen

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.pritelio.ate.function.authen.first.FirstFragment
import com.pritelio.ate.function.authen.login.LoginFragment
import com.pritelio.ate.function.authen.register.RegisterFragment

/**
 * Only the page on screen is moved to resumed; the others stop at started.
 */
class AuthAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    val firstFragment: FirstFragment = FirstFragment.newInstance()
    val loginFragment: LoginFragment = LoginFragment.newInstance()
    val registerFragment: RegisterFragment = RegisterFragment.newInstance()


    /**
     * Index 0 and 1 pick first and login; every other index, including 2, yields register.
     */
    override fun getItem(index: Int): Fragment {
        return when (index) {
            0 -> firstFragment
            1 -> loginFragment
            else -> registerFragment
        }
    }

    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            0 -> firstFragment.getTitleFragment()
            1 -> loginFragment.getTitleFragment()
            else -> registerFragment.getTitleFragment()
        }
    }

    override fun getCount(): Int {
        return 3
    }
}
