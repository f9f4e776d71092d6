/*
 * Supplies a base Fragment that screens extend for sharing text, opening URLs, hiding the soft
 * keyboard and reporting back to a host. A host configures it through setters (position, result
 * callback, link callback, container) before showing it. On each resume it calls the result
 * callback with its position, label and runtime class, then registers itself as keyboard listener
 * when hosted by MainActivity. The shared AdHolder instance is destroyed with the view, and the
 * cache is cleared in onDestroy.
 */
package io.telladex.startup

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.Fragment

open class BaseFragment : Fragment(), KeyboardListener {

    private var position = 0
    private var label = ""
    private var cache: HashMap<Any?, Any?>? = null
    private var resultCallback: ((position: Int, result: String, sender: Class<Any>) -> Unit)? = null
    fun getLinkCallback(): ((url: String) -> Unit)? {
        return linkCallback
    }

    private var linkCallback: ((url: String) -> Unit)? = null
    private var container: ViewGroup? = null
    /**
     * Wraps a plain-text ACTION_SEND intent in a system chooser so the user picks the receiving
     * app.
     */
    fun shareText(share_text: String) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, share_text)
        intent.type = "text/plain"
        startActivity(Intent.createChooser(intent, null))
    }

    open fun clearCache() {
        if (cache != null) {
            cache!!.clear()
        }
    }

    override fun onDestroyView() {
        // Runs on every view teardown, including when the fragment goes to the back stack, not
        // only on final destruction.
        AdHolder.instance.destroy()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        @Suppress("UNCHECKED_CAST")
        resultCallback?.let { it(position, label, javaClass as Class<Any>) }
        if(activity is MainActivity) {
            (activity as MainActivity).setKeyboardListener(this)
        }
    }

    fun setContainer(container: ViewGroup?) {
        this.container = container
    }
    fun hideKeyboard() {
        (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }
    open fun checkRefreshUI(){
        Log.d("Startup","base checkRefreshUI")
    }

    override fun onKeyboardOpened() {
        Log.e("Startup","base state open")

    }

    override fun onKeyboardClosed() {
        Log.e("Startup","base state close")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Because clearCache is open, a subclass override runs here after the framework's
        // onDestroy.
        clearCache()
    }

    fun setLinkCallback(linkCallback: ((url: String) -> Unit)?) {
        this.linkCallback= linkCallback
    }
    fun openUrl(url: String) {
        // When no installed app handles the URI, the exception is caught and a toast is shown only
        // if an activity is still attached, so the caller never sees the failure.
        try {
            val uri: Uri = Uri.parse(url)
           startActivity(Intent(Intent.ACTION_VIEW, uri))

        }catch (e: ActivityNotFoundException){
           activity?.let{
           Toast.makeText(it, "No application can handle this request."
                   + " Please install a web browser or check your URL.", Toast.LENGTH_LONG).show();
           }
           e.printStackTrace();
       }
    }

    fun setResultCallback(resultCallback: ((position: Int, result: String, sender: Class<Any>) -> Unit)?) {
        this.resultCallback = resultCallback
    }

    fun setPosition(position: Int) {
        this.position = position
    }



    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }
}
