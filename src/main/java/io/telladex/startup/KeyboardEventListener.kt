/*
 * Reports keyboard open and close transitions for the given activity by watching global layout
 * passes and comparing the content view's height with the root view's height. The difference
 * measured when a root height is first seen is stored as a baseline, and a later larger difference
 * counts as open. Construction runs the check once while initialising layoutListener, then the
 * init block emits the initial state, adds this object as a lifecycle observer and registers the
 * listener. The listener is removed again on ON_PAUSE.
 */
package io.telladex.startup

import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class KeyboardEventListener(private val activity: AppCompatActivity, private val callback: (open: Boolean) -> Unit) : LifecycleObserver {
    private var rootViewHeight = 0
    private var keyboardHeight = 0
    private val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        private var wasKeyboardOpen = isKeyboardOpen()
        override fun onGlobalLayout() {
            val isKeyboardOpen: Boolean = isKeyboardOpen()
            if (isKeyboardOpen == wasKeyboardOpen) {
                return
            }
            emitState(isKeyboardOpen)
            wasKeyboardOpen = isKeyboardOpen
        }
    }

    private fun emitState(open: Boolean) {
        when {
            open -> {
                callback(true)
            }
            !open -> {
                callback(false)
            }
        }
    }

    /**
     * Example: a root of 2000 and content of 1900 give a baseline of 100. If the content shrinks
     * to 1100, the difference of 900 exceeds 100 and the result is true; a return to 1900 gives
     * false. Any change in root height resets the baseline and reports closed.
     */
    private fun isKeyboardOpen(): Boolean {
        val contentView = activity.window.findViewById<View>(android.R.id.content)
        if (rootViewHeight != activity.findViewById<RelativeLayout>(ViewIds.rootLayout).rootView.height) {
            rootViewHeight = activity.findViewById<RelativeLayout>(ViewIds.rootLayout).rootView.height
            keyboardHeight = rootViewHeight - contentView.height
            return false
        }
        val newKeyboardHeight = rootViewHeight - contentView.height
        return if (keyboardHeight == newKeyboardHeight) {
            false
        } else if (keyboardHeight < newKeyboardHeight) {
            true
        } else false
    }

    private fun registerLayoutListener() {
        ViewUtils.getRootView(activity).viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    private fun unregisterLayoutListener() {
        ViewUtils.getRootView(activity).viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onLifecyclePause() {
        unregisterLayoutListener()
    }

    init {
        // Sets an initial state which can happen if the keyboard is already open when the first
        // listener is registered.
        emitState(isKeyboardOpen())
        activity.lifecycle.addObserver(this)
        registerLayoutListener()
    }

}
