/*
 * Base class for fragments shown inside the app's activities. It attaches each fragment to the
 * shared Realm, the host activity's dialog manager and connection error listener, and an app bar
 * chosen by device type and frame position. Lifecycle overrides notify an optional
 * InteractionCallback when the view is created, when the activity is created and when the view is
 * destroyed. While the fragment is resumed, a receiver for basket update broadcasts calls
 * onReceivedBasketUpdated. Push and pop go through MainActivity's fragment router, using the frame
 * position stored in the arguments.
 */
package com.aldatix.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.android.volley.Response
import com.aldatix.EdafApplication
import com.aldatix.R
import com.aldatix.main.activity.MainActivity
import com.aldatix.main.utils.FragmentPosition
import com.aldatix.main.utils.FragmentRouter
import com.aldatix.main.utils.PhoneUIHolderFragment
import com.aldatix.managers.ApiRequest
import com.aldatix.managers.BasketManager
import com.aldatix.managers.Dialog_Manager
import com.aldatix.shared.dialogs.BarcodeScannerDialog
import com.aldatix.shared.utils.Utils
import com.aldatix.shared.views.EdafAppBar
import io.realm.Realm

abstract class BaseFragment : Fragment() {
    /**
     * Copied from the host BaseActivity in onActivityCreated, so reading it earlier throws because
     * it is lateinit.
     */
    protected lateinit var conErrorListener: Response.ErrorListener
    lateinit var dialogManager: Dialog_Manager
        protected set
    lateinit var realm: Realm
    protected var apiRequest = ApiRequest()
    var callback: InteractionCallback? = null
    abstract val fragmentTag: String
    abstract fun onReceivedBasketUpdated()
    abstract fun onInterceptActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    interface InteractionCallback {
        fun onFragmentViewCreated(fragment: BaseFragment)
        fun onFragmentActivityCreated(fragment: BaseFragment)
        fun onFragmentDestroyView()
    }

    override fun onAttach(context: Context) {

        super.onAttach(context)

        // Assigned on every attach, so it is available before any view or activity callback runs.
        realm = EdafApplication.getRealmInstance()

        // The callback is set only when the host context implements InteractionCallback; otherwise
        // it stays null and every notification below is skipped.
        if (context is InteractionCallback) {
            this.callback = context
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.callback?.onFragmentViewCreated(this@BaseFragment)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The app bar must be prepared first, because assigning the title below writes into the
        // titleTextView found here.
        prepareAppBar()

        title = arguments?.getString(kFragmentTitle)
        // Both casts assume the host is a BaseActivity; any other host, or a null context, makes
        // them throw.
        dialogManager = (context as BaseActivity).dialogManager

        this.conErrorListener = (context as BaseActivity).conErrorListener
        this.callback?.onFragmentActivityCreated(this@BaseFragment)
    }

    protected var basketBroadcastReceiver: BroadcastReceiver? = null
        get() {
            return field
        }
        set(value: BroadcastReceiver?) {
            field = value
        }

    private var titleTextView: AppCompatTextView? = null
    private var backButton: AppCompatImageView? = null

    // Fragments hosted in a phone holder take their position from the holder's arguments.
    val fragmentPosition: FragmentPosition?
        get() {
            return if (parentFragment is PhoneUIHolderFragment) {
                parentFragment?.arguments?.get(kFragmentPosition) as FragmentPosition?
            } else {
                arguments?.get(kFragmentPosition) as FragmentPosition?
            }
        }

    private fun prepareAppBar() {
        appBar?.let { appBar ->
            titleTextView = appBar.appBarTitleView
            backButton = appBar.backButton
            // The back button is shown only on tablets whose arguments carry kBackButtonEnabled =
            // true, which pushFragment sets on every fragment it pushes.
            if (backButtonEnabled && Utils.isTablet()) {
                backButton?.visibility = View.VISIBLE
                backButton?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        popFragment()
                    }

                })
            }
        }
    }

    /**
     * Phones share one bar. On tablets, a position whose layoutId is R.id.rightFrame gets
     * rightFrameBar, and any other position, including null, gets leftFrameBar.
     */
    val appBar: EdafAppBar?
        get() = if (!Utils.isTablet()) {
            (activity as? MainActivity)?.appBar
        } else {
            if (this.fragmentPosition?.layoutId == R.id.rightFrame) {
                (activity as? MainActivity)?.rightFrameBar
            } else {
                (activity as? MainActivity)?.leftFrameBar
            }
        }

    private val backButtonEnabled
        get() = this.arguments?.getBoolean(kBackButtonEnabled) == true

    /**
     * The getter reads the arguments rather than the backing field, so a fragment without an
     * arguments bundle reports null even after a set.
     */
    var title: String? = null
        get() = arguments?.getString(kFragmentTitle)
        set(value) {
            field = value
            arguments?.putString(kFragmentTitle, value)
            titleTextView?.text = value
        }

    override fun onDestroyView() {
        super.onDestroyView()
        // Restores the shared bar to its visible default with the back button hidden, so the next
        // fragment using this bar starts clean.
        appBar?.visibility = View.VISIBLE
        appBar?.backButton?.visibility = View.GONE

        callback?.onFragmentDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // The null check stops a second registration. onPause unregisters the receiver and clears
        // it, so the next resume registers a fresh one.
        if (basketBroadcastReceiver == null) {
            basketBroadcastReceiver = newInstanceOfBasketBroadcastReceiver()
            this.context?.registerReceiver(
                basketBroadcastReceiver,
                IntentFilter(BasketManager.UpdateBasketIntent.action)
            )
        }
    }

    override fun onPause() {
        super.onPause()
        basketBroadcastReceiver?.let {
            this.context?.unregisterReceiver(it)
            basketBroadcastReceiver = null
        }
    }

    protected fun presentBarcodeScannerForShowroom(scanCallback: BarcodeScannerDialog.Callback) {
        (activity as? BaseBarcodeActivity)?.presentBarcodeScannerForShowroom(scanCallback)
    }

    protected fun pushFragment(fragment: BaseFragment) {
        val activity = this.activity
        val fp = fragmentPosition
        // Navigation silently does nothing without a frame position, outside MainActivity, or
        // while the activity is finishing.
        if (fp == null || activity == null || activity !is MainActivity || activity.isFinishing()) {
            return
        }

        // The flag is written only if the pushed fragment already has an arguments bundle; without
        // one it gets no back button.
        fragment.arguments?.putBoolean(kBackButtonEnabled, true)

        activity.fragmentRouter.pushFragment(fp, fragment)
    }

    protected fun popFragment() {
        val activity = this.activity
        val fp = fragmentPosition
        if (fp == null || activity == null || activity !is MainActivity || activity.isFinishing()) {
            return
        }
        // The router pops within the same frame position this fragment occupies.
        activity.fragmentRouter.popFragment(fp)
    }
	
    private fun newInstanceOfBasketBroadcastReceiver(): BroadcastReceiver {

        return object : BroadcastReceiver() {
            /**
             * The broadcast is forwarded to the subclass hook; the intent's contents are ignored.
             */
            override fun onReceive(context: Context, intent: Intent) {
                onReceivedBasketUpdated()
            }
        }
    }

    val activityFragmentRouter: FragmentRouter?
        get() = (activity as? MainActivity)?.fragmentRouter

    companion object {
        const val Tag: String = "BaseFragment"

        /**
         * Argument keys shared by the title, the back button flag and the frame position lookups
         * above.
         */
        const val kFragmentTitle = "kFragmentTitle"
        const val kBackButtonEnabled = "kBackButtonEnabled"
        const val kFragmentPosition = "kFragmentPosition"
    }
}
