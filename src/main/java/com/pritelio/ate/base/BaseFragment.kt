/*
 * Base class for screen fragments that pairs each fragment with a presenter and gives it shared UI
 * helpers. In onCreate the subclass's providePresenter result is stored and attached to this
 * fragment; the view is then inflated from getLayoutId and init runs once it exists. One lazily
 * built loading dialog is shared by showLoading, hideLoading and the teardown callbacks, with
 * isLoadingData recording the last request. setFragment and removeFragment swap screens in the
 * activity's fragment manager, while replaceFragment uses the child manager; the rest covers
 * toasts, timed dialogs and event tracking.
 */
package com.pritelio.ate.base

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.pritelio.ate.AteGameSDK
import com.pritelio.ate.R
import com.pritelio.ate.constants.Constants
import com.pritelio.ate.models.User
import com.pritelio.ate.utils.Utilities

import org.json.JSONObject

abstract class BaseFragment<T : BasePresenter> : Fragment(), LoadableView, IOnBackPressed {

    /**
     * The getter and setter are renamed to loadingData so Java does not see two isLoadingData()
     * methods. The flag is set before the UI-thread post, so it reflects the request even while
     * the dialog is not shown yet.
     */
    @get:JvmName("loadingData") @set:JvmName("loadingData")
    var isLoadingData = false
    fun isLoadingData() = isLoadingData

    /**
     * Built on first read and then reused; it is null if no context was available at that moment.
     */
    private val loadingDialog by lazy {
        context?.let { LoadingDialog(it) }
    }

    /**
     * Assigned in onCreate; as lateinit, reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var presenter: T
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter must exist before onViewCreated calls init, which subclasses may use to
        // reach it.
        presenter = providePresenter()
        presenter.attachView(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(
        view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    /**
     * Works on the child fragment manager and does nothing if the fragment is already added. Both
     * branches push a back stack entry; addToBackTrack only decides whether it is named by the
     * class's simple name. commitAllowingStateLoss lets the commit run after state is saved, at
     * the cost of that state possibly being lost.
     */
    protected fun replaceFragment(frameId: Int, fragment: Fragment, addToBackTrack: Boolean) {
        if (!fragment.isAdded) {
            val transaction = childFragmentManager.beginTransaction()
            if (addToBackTrack) {
                transaction.addToBackStack(fragment.javaClass.simpleName)
            } else {
                transaction.addToBackStack(null)
            }
            transaction.replace(frameId, fragment).commitAllowingStateLoss()
        }
    }

    /**
     * Posting through runOnUiThread lets background threads call this; the log line runs even
     * without a context.
     */
    protected fun showToast(message: String?) {
        context?.let {
            activity?.runOnUiThread {
                Toast.makeText(context, Utilities.fromHtml(message), Toast.LENGTH_SHORT).show()
            }
        }
        AteGameSDK.showLog("Toast", message)
    }

    protected fun showToast(@StringRes message: Int) {
        context?.let {
            activity?.runOnUiThread {
                Toast.makeText(context, Utilities.fromHtml(getString(message)), Toast.LENGTH_SHORT).show()
            }
        }
        // Resolved through context?, so the logged text is null when the fragment is detached.
        AteGameSDK.showLog("Toast", context?.getString(message))
    }

    val isShowLoading: Boolean
        /**
         * Reports false when the loading dialog was never created.
         */
        @JvmName("showLoading") get() = loadingDialog?.isShowing ?: false
    fun isShowLoading() = isShowLoading

    /**
     * btn1 is the negative button and btn2 the positive; the dialog cannot be cancelled by back or
     * outside taps. A timer above zero dismisses it after that many milliseconds; the default -1
     * never does.
     */
    fun showAskDialog(
        title: String,
        desc: String,
        btn1: String,
        btn2: String,
        listener1: DialogInterface.OnClickListener? = null,
        listener2: DialogInterface.OnClickListener? = null,
        timer: Long = -1L
    ) {
        context?.let {
            val builder = AlertDialog.Builder(it)
            builder.setTitle(Utilities.fromHtml(title))
            builder.setMessage(Utilities.fromHtml(desc))
            builder.setNegativeButton(btn1, listener1)
            builder.setPositiveButton(btn2, listener2)

            val dialog = builder.create()
            dialog.setCancelable(false)
            dialog.window?.attributes?.windowAnimations =
                R.anim.pritelio_slide_left_to_center
            dialog.show()

            // Handler() binds to the calling thread's looper, so these dialog helpers must run on
            // a looper thread such as the main thread.
            val handler = Handler()
            val runnable = Runnable {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }
            // Clearing the pending runnable on any dismissal stops the timer from firing after the
            // user already closed the dialog.
            dialog.setOnDismissListener { handler.removeCallbacks(runnable) }
            if (timer > 0) handler.postDelayed(runnable, timer)
        }
    }

    fun showAutoDialog(
        title: String,
        desc: String?,
        listener: DialogListener? = null,
        timer: Long = Constants.TIMER_CLOSE_DIALOG
    ) {
        context?.let {
            val builder = AlertDialog.Builder(it)
            // Content set by layout id is only inflated when the dialog is shown, which is why the
            // views are looked up after show().
            builder.setView(R.layout.dialog_message)
            val dialog = builder.create()
            dialog.setCancelable(true)
            dialog.window?.attributes?.windowAnimations =
                R.anim.pritelio_slide_left_to_center
            dialog.show()

            val handler = Handler()
            val runnable = Runnable {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }

            dialog.findViewById<TextView>(R.id.tvTitle)?.text = Utilities.fromHtml(title)
            dialog.findViewById<TextView>(R.id.tvMessage)?.text = Utilities.fromHtml(desc)
            // Lets links inside the HTML message be tapped.
            dialog.findViewById<TextView>(R.id.tvMessage)?.movementMethod =
                LinkMovementMethod.getInstance()
            dialog.findViewById<TextView>(R.id.btnConfirm)?.setOnClickListener {
                dialog.dismiss()
            }
            // Runs on every dismissal, whether by the confirm button, the timer or a cancel, so
            // onDimiss is reported each time.
            dialog.setOnDismissListener {
                handler.removeCallbacks(runnable)
                listener?.onDimiss()
            }
            if (timer > 0) handler.postDelayed(runnable, timer)
        }
    }

    fun showAutoDialogCustomClickable(
        title: String,
        desc: String?,
        listener: DialogListener? = null,
        timer: Long = Constants.TIMER_CLOSE_DIALOG
    ) {
        context?.let {
            val builder = AlertDialog.Builder(it)
            builder.setTitle(Utilities.fromHtml(title))
            builder.setMessage(Utilities.fromHtml(desc))

            val text = TextView(context!!)
            text.text = Utilities.fromHtml(desc)
            text.setLinksClickable(true)

            // A null listener still dismisses the dialog when OK is tapped.
            builder.setNegativeButton("OK", null)
            val dialog = builder.create()
            dialog.setView(text)
            dialog.setCancelable(true)
            dialog.window?.attributes?.windowAnimations =
                R.anim.pritelio_slide_left_to_center
            dialog.show()

            val handler = Handler()
            val runnable = Runnable {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }
            dialog.setOnDismissListener {
                handler.removeCallbacks(runnable)
                listener?.onDimiss()
            }
            if (timer > 0) handler.postDelayed(runnable, timer)
        }
    }

    override fun showLoading() {
        isLoadingData = true
        activity?.runOnUiThread {
            // The check keeps a second call from re-showing an already visible dialog.
            if (loadingDialog?.isShowing != true)
                loadingDialog?.show()
        }
    }

    override fun hideLoading() {
        isLoadingData = false
        activity?.runOnUiThread {
            if (loadingDialog?.isShowing == true) {
                loadingDialog?.hide()
                loadingDialog?.dismiss()
            }
        }
    }

    /**
     * Tracks the fragment made visible by the last setFragment call on this instance.
     */
    protected var currentFragment: BaseFragment<*>? = null

    /**
     * The tag is the fully qualified class name, so the manager holds at most one fragment per
     * class through this path. Forward slides the new screen in from the right and the old one out
     * to the left; backward reverses both. If the activity is null the transaction is null and
     * nothing happens.
     */
    protected fun setFragment(
        fragment: BaseFragment<*>,
        container: Int,
        isForward: Boolean = false,
        allowAnimation: Boolean = true
    ) {
        val backStateName = fragment.javaClass.name
        val manager = activity?.supportFragmentManager
        val transaction = manager?.beginTransaction()

        if (allowAnimation) {
            if (isForward) {
                transaction?.setCustomAnimations(R.anim.pritelio_slide_right_to_center,
                    R.anim.pritelio_slide_center_to_left)
            } else {
                transaction?.setCustomAnimations(R.anim.pritelio_slide_left_to_center,
                    R.anim.pritelio_slide_center_to_right)
            }
        }
        if (currentFragment?.isAdded == true)
            transaction?.hide(currentFragment!!)

        val existingFragment = manager?.findFragmentByTag(backStateName)
        // A tag match reuses the existing instance and discards the passed one, keeping the old
        // arguments only when the new ones are null. Calling twice with two new instances of one
        // class adds the first and merely shows it again on the second call.
        if (existingFragment != null) {
            existingFragment.arguments = fragment.arguments ?: existingFragment.arguments
            currentFragment = existingFragment as? BaseFragment<*>
            transaction?.show(existingFragment)
        } else {
            currentFragment = fragment
            transaction?.add(container, fragment, backStateName)
        }
        transaction?.commit()
    }

    override fun onDestroy() {
        super.onDestroy()
        // hideLoading posts through activity, which may already be gone here, so the direct
        // dismiss closes the dialog anyway.
        hideLoading()
        loadingDialog?.dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        hideLoading()
        loadingDialog?.dismiss()
    }

    // Check whether the user has a sync account or not
    fun checkUserSynAccount(user: User?): Boolean {
        // A null user, sync account or syncQP falls back to -1 and gives false; any positive
        // value, such as 1 or 2, gives true.
        return (user?.syncAccount?.syncQP ?: -1) > 0
    }

    fun checkForceUserSynAccount(user: User?): Boolean {
        // Only the value 2 counts, so every forced user also passes checkUserSynAccount.
        return (user?.syncAccount?.syncQP ?: -1) == 2
    }

    fun loginEventFailed(eventName: String, message: String?, map: Map<String, String>? = null) {
        // The map entries are put after the error text, so a map key named error replaces the
        // message.
        val json = JSONObject().apply {
            message?.let {
                put("error", it)
            }
            map?.let {
                it.forEach {
                    put(it.key, it.value)
                }
            }
        }
        Utilities.trackEventCount(context, eventName, json)
    }

    fun loginEventSuccess(eventName: String, map: Map<String, String>? = null) {
        val json = JSONObject().apply {
            map?.let {
                it.forEach {
                    put(it.key, it.value)
                }
            }
        }
        Utilities.trackEventCount(context, eventName, json)
    }

    fun removeFragment(isForward: Boolean = true) {
        val manager = activity?.supportFragmentManager
        val transaction = manager?.beginTransaction()
        if (isForward) {
            transaction?.setCustomAnimations(R.anim.pritelio_slide_right_to_center,
                R.anim.pritelio_slide_center_to_left)
        } else {
            transaction?.setCustomAnimations(R.anim.pritelio_slide_left_to_center,
                R.anim.pritelio_slide_center_to_right)
        }
        // Removes this fragment from the activity's manager with the same animation pairs as
        // setFragment; nothing happens when detached.
        transaction?.remove(this@BaseFragment)?.commit()
    }

    abstract fun getLayoutId(): Int

    abstract fun getTitleFragment(): String

    abstract fun init()

    abstract fun providePresenter(): T

    /**
     * Every subclass reports true here unless it overrides this.
     */
    override fun onBackPressed(): Boolean {
        return true
    }

    /**
     * Declared as a member extension, so it can only be called inside a BaseFragment; the
     * transaction commits right after func runs.
     */
    fun FragmentManager.inTransaction(func: FragmentTransaction.() -> Unit) {
        val fragmentTransaction = beginTransaction()
        fragmentTransaction.func()
        fragmentTransaction.commit()
    }

    /**
     * Scales the view up when running on a tablet.
     */
    fun resize(view: View) {
        // The isTablet resource is chosen by resource qualifiers; scaling is 1.5 times around the
        // view's pivot and leaves its layout size unchanged.
        if (resources.getBoolean(R.bool.isTablet)) {
            view.scaleX = 1.5f
            view.scaleY = 1.5f
        }
    }

    /**
     * Checks whether this view's layout was initialized and invokes the [onInit] callback.
     */
    fun View.onInitialized(onInit: () -> Unit) {
        viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener stays registered until a layout pass finds the view shown, then
                // removes itself so onInit runs only once.
                if (isShown) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    onInit()
                }
            }
        })
    }
}
