/*
 * Base activity that builds a presenter and a loading dialog, then hands setup to subclasses
 * through init, and adds helpers for toasts, timed message dialogs and fragment switching.
 * onCreate calls providePresenter, setContentView(layoutId()) and init in that order. Both dialog
 * helpers show the dialog, post a Handler runnable that dismisses it after the timer, and cancel
 * that runnable from the dismiss listener. setFragment keeps one fragment per class, tagged by
 * class name, hides the previous one and records the new one in currentFragment.
 */
package com.pritelio.ate.base

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.text.method.LinkMovementMethod
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.pritelio.ate.R
import com.pritelio.ate.constants.Constants
import com.pritelio.ate.utils.Utilities
import android.content.DialogInterface

abstract class BaseActivity<T: BasePresenter> : AppCompatActivity(){
    /**
     * Fragment most recently shown by setFragment; it stays null until the first call, so the
     * first fragment appears without an animation.
     */
    protected var currentFragment : BaseFragment<*>? = null
    lateinit var loadingDialog: LoadingDialog
    private lateinit var presenter: T
    /**
     * Holds only the latest dialog from showAutoDialog, so that onDestroy can dismiss it.
     */
    var dialog: AlertDialog? = null

    /**
     * init runs last, after setContentView and loadingDialog, so subclasses can use their views
     * and the loading dialog there.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = providePresenter()
        setContentView(layoutId())
        loadingDialog = LoadingDialog(this)
        init()
    }

    abstract fun layoutId(): Int

    abstract fun init()

    abstract fun providePresenter(): T

    /**
     * The message may contain HTML, and runOnUiThread lets background threads call this.
     */
    fun showToast(message: String) {
        runOnUiThread {
            Toast.makeText(this, Utilities.fromHtml(message), Toast.LENGTH_SHORT).show()
        }
    }

    protected fun showToast(message: Int) {
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps a dialog window from staying attached to a destroyed activity.
        if(dialog != null) dialog?.dismiss()
    }

    override fun onPause() {
        super.onPause()
    }

    @SuppressLint("SetTextI18n", "CheckResult")
    fun showAutoDialog(title: String, desc: String, listener :DialogListener ?= null,
                       timer: Long = Constants.TIMER_CLOSE_DIALOG) {
        val builder = AlertDialog.Builder(this)
        builder.setView(R.layout.dialog_message)
        // Each call replaces the stored dialog; the timer and button below act on their own one.
        val dialog = builder.create().also { this.dialog = it }
        dialog.setCancelable(true)
        dialog.window?.attributes?.windowAnimations = R.anim.pritelio_slide_left_to_center

        // The layout passed to setView is inflated when the dialog is shown, so the findViewById
        // calls must come after show().
        dialog.show()
        dialog.findViewById<TextView>(R.id.tvTitle)?.text = Utilities.fromHtml(title)
        dialog.findViewById<TextView>(R.id.tvMessage)?.text = Utilities.fromHtml(desc)
        dialog.findViewById<TextView>(R.id.tvMessage)?.movementMethod = LinkMovementMethod.getInstance()

        dialog.findViewById<TextView>(R.id.btnConfirm)?.setOnClickListener{
            dialog.dismiss()
        }

        // Closes the dialog automatically once the timer elapses
        val handler = Handler()
        val runnable = Runnable {
            if (dialog.isShowing){
                dialog.dismiss()
            }
        }

        // Every dismissal, whether by button, cancel, timer or onDestroy, removes the pending
        // runnable and notifies the optional listener.
        dialog.setOnDismissListener {
            handler.removeCallbacks(runnable)
            if(listener != null){
                listener.onDimiss()
            }
        }
        // A timer of zero or less leaves the dialog open until the user closes it.
        if (timer > 0)
            handler.postDelayed(runnable, timer)
    }

    /**
     * btn1 becomes the negative button and btn2 the positive one. The dialog can't be cancelled
     * and isn't stored in dialog, and the default timer of -1 turns off auto-dismiss.
     */
    fun showAskDialog(title: String, desc: String, btn1: String, btn2: String, listener1 :DialogInterface.OnClickListener ?= null,
                                                listener2 :DialogInterface.OnClickListener ?= null, timer: Long = -1) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(Utilities.fromHtml(title))
        builder.setMessage(Utilities.fromHtml(desc))
        builder.setNegativeButton(btn1,listener1)
        builder.setPositiveButton(btn2,listener2)
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.window?.attributes?.windowAnimations = R.anim.pritelio_slide_left_to_center
        dialog.show()

        val handler = Handler()
        val runnable = Runnable {
            if (dialog.isShowing){
                dialog.dismiss()
            }
        }

        dialog.setOnDismissListener {
            handler.removeCallbacks(runnable)
        }
        if (timer > 0)
            handler.postDelayed(runnable, timer)
    }

    open fun setFragment(fragment: BaseFragment<*>, isForward: Boolean = false, allowAnimation: Boolean = true) {
        setFragment(fragment, R.id.container, isForward, allowAnimation)
    }

    /**
     * For example, calling setFragment(HomeFragment()) twice adds the first instance under its
     * class name. The second call finds it by that tag and shows it, keeping only the new
     * instance's arguments.
     */
    protected fun setFragment(fragment: BaseFragment<*>, container: Int, isForward: Boolean = false, allowAnimation: Boolean = true) {
        val name: String = fragment::class.java.name
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // A forward move slides the new fragment in from the right and the old one out to the
        // left, and a backward move does the reverse.
        if (allowAnimation && currentFragment != null)
            if (isForward)
                fragmentTransaction
                    .setCustomAnimations(
                        R.anim.pritelio_slide_right_to_center, R.anim.pritelio_slide_center_to_left)
            else
                fragmentTransaction
                    .setCustomAnimations(
                        R.anim.pritelio_slide_left_to_center, R.anim.pritelio_slide_center_to_right)
        if (currentFragment != null && currentFragment!!.isAdded)
            fragmentTransaction.hide(currentFragment!!)
        // Reuse an already added fragment of the same class instead of adding a new one
        val existingFragment = supportFragmentManager.findFragmentByTag(name)
        if (existingFragment != null) {
            // Non-null arguments on the new instance replace the stored ones, while null keeps the
            // old arguments.
            existingFragment.arguments = fragment.arguments ?: existingFragment.arguments
            // If the tagged fragment isn't a BaseFragment, currentFragment becomes null.
            currentFragment = existingFragment as? BaseFragment<*>
            fragmentTransaction.show(existingFragment)
        }
        if (existingFragment == null) {
            currentFragment = fragment
            fragmentTransaction.add(container, fragment, name)
        }
        fragmentTransaction.commit()
    }

    /**
     * Afterwards currentFragment still refers to the removed fragment, and the isAdded check in
     * setFragment then skips hiding it.
     */
    fun removeCurrentFragment() {
        if (currentFragment != null)
            supportFragmentManager.beginTransaction().remove(currentFragment!!).commit()
    }

    /**
     * This adds the fragment without a tag and leaves currentFragment unchanged, so setFragment
     * won't find or hide it. The isAdded guard stops the same instance from being added twice.
     */
    fun addFragmentToActivity(manager: FragmentManager, fragment: Fragment, frameId: Int) {
        if (!fragment.isAdded) {
            val transaction = manager.beginTransaction()
            transaction.add(frameId, fragment)
            transaction.commit()
        }
    }
}
