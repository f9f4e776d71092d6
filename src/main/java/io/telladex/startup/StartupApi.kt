/*
 * A singleton that sends JSON POST requests to the backend at serverUrl and feeds the replies into
 * SessionStore and into caller callbacks. The request methods build a JSONObject body and
 * construct an ApiRequestTask, which starts itself and shows a non-cancelable loading dialog while
 * it runs. When the task finishes, it calls the callback on the main thread with the response
 * text, or with null when the request failed. Requests only do their work while activeRequests is
 * above zero, which callers raise and lower through beginRequest and endRequest. Exceptions in the
 * background are kept in hasError and lastError and reported once to the listener when a task
 * finishes. requestServiceStatus goes through postCached, so an identical query repeated within 5
 * seconds waits for the first reply instead of being sent again.
 */
package io.telladex.startup

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.os.AsyncTask
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

// ============================================================================
// REQUEST_WEB_API_CLASS. 서버 API 요청
// ============================================================================
@SuppressLint("StaticFieldLeak")
object StartupApi {

    /**
     * Only onPreExecute reads this, to inflate the loading dialog. onPostExecute sets it back to
     * null, so once any task finishes, later tasks show no dialog until setContextViews is called
     * again.
     */
    private var appContext : Context? = null
    /**
     * Passed as the parent to inflate with attachToRoot false, so the view gets its layout
     * parameters from it but is never added to it.
     */
    private var rootView : ViewGroup? = null

    /**
     * Set on a background thread when a request throws, then read and cleared on the main thread
     * in onPostExecute. All tasks share it, so the next task to reach onPostExecute reports the
     * error and resets it.
     */
    private var hasError : Boolean = false

    //  서버 응답 CALLBACK -------------------------
    private var listener : StartupApiListener? = null

    /**
     * Only one listener is held, and a later call replaces the earlier one. It receives request
     * errors and the service-status events raised in requestServiceStatus.
     */
    fun setListener(listener: StartupApiListener) {this.listener = listener}

    /** The backend's address; the start and the tests point it at the replacement on this machine. */
    var serverUrl = "https://api.backend.example"

    /**
     * postCached, doInBackground and onPostExecute all skip their work while this is zero or
     * below. For example, after one beginRequest and one endRequest it is 0 again. A direct
     * ApiRequestTask still shows its dialog, but its callback is then never called, not even with
     * null.
     */
    private var activeRequests = 0
    /**
     * Nothing bounds the counter, so more endRequest calls than beginRequest calls push it below
     * zero. It then needs the same number of extra beginRequest calls before requests run again.
     */
    fun beginRequest() {activeRequests++}
    fun endRequest() {activeRequests--}

    // REQUEST_API ====================================================================================
    fun setContextViews(arg:Context?, arg2: ViewGroup?) {
        // Passing null as the context turns off the loading dialog for the tasks that start next.
        appContext = arg
        rootView = arg2
    }

    /**
     * Holds "path : exception" from the most recent failure. It is only replaced by the next
     * failure and is never cleared, but it is passed to the listener only while hasError is set.
     */
    private var lastError = ""

    /**
     * The request body is encoded with this charset before it is written to the connection.
     */
    private val charsetUtf8 = Charset.forName("UTF-8")
    /**
     * Maps each query key to the time in milliseconds at which it was last sent. Entries are only
     * overwritten and never removed.
     */
    private val queryCacheTimes = java.util.HashMap<String,Long>() //2. 러프하게 반복쿼리 방지처리.
    /**
     * Synchronized because the polling thread in postCached reads it while the task callback
     * writes it. A key that is present with a null value means the request finished without a
     * reply, which is different from a key that is missing because the reply has not arrived yet.
     */
    private val queryCache = java.util.Collections.synchronizedMap(java.util.HashMap<String,String?>()) //2. 러프하게 반복쿼리 방지처리.

    /**
     * Guards response parsing: a null or zero-length reply is treated as no response.
     */
    private fun isNotEmpty(text: String?): Boolean = text != null && text.length > 0

    /**
     * Sends a request once per key per 5-second window and shares the reply with repeats. The key
     * is the path, plus a space and the body's JSON text when there is a body, so the same path
     * with different bodies is tracked separately. A key never sent before reads time 0, so the
     * difference is far above 5000 and the request goes out. If the same key was sent 3000 ms ago,
     * 3000 < 5000, so a thread polls queryCache instead of sending again.
     */
    private fun postCached(urlPath : String, reqData: JSONObject?, fnCallback: (String?) -> Unit)
    {
        // Called back with null straight away, on the caller's thread, without touching either
        // cache.
        if(activeRequests <= 0) {
            fnCallback(null)
            return
        }

        var textUrlQuery = urlPath
        if (reqData != null) {textUrlQuery = "$urlPath ${reqData.toString(0)}"}

        val currentTime = System.currentTimeMillis()
        val queryTime = queryCacheTimes[textUrlQuery] ?: 0L
        if (currentTime - queryTime < 5000) {
            // The no-argument Handler binds to the calling thread's Looper, so the waiting
            // thread's result is delivered back on the thread that called postCached. That thread
            // must have a Looper.
            val handler = android.os.Handler()
            // 같은 쿼리의 응답이 캐시에 들어올 때까지 최대 15초 대기
            thread {
                // The poll checks every 300 ms for up to 15 seconds. If the reply has not been
                // stored by then, result stays null and the callback gets null.
                val maxWait = System.currentTimeMillis() + 15000
                var result: String? = null
                while (true) {
                    // containsKey is checked rather than a non-null value, so a first request that
                    // finished with null also ends the wait at once, instead of polling until the
                    // deadline.
                    if (queryCache.containsKey(textUrlQuery)) {
                        result = queryCache[textUrlQuery]
                        break
                    }
                    if (System.currentTimeMillis() > maxWait) break
                    Thread.sleep(300)
                }
                handler.post {fnCallback(result)}
            }
            return
        }
        // The send time is recorded before the task starts, so repeats that arrive while this
        // request is in flight wait for it. The old reply is removed so that waiters cannot pick
        // up the previous window's answer.
        queryCacheTimes[textUrlQuery] = currentTime
        queryCache.remove(textUrlQuery)
        ApiRequestTask(urlPath, reqData) {
            // A null reply is also stored, which releases waiters. If onPostExecute drops the
            // callback because activeRequests is zero or below, nothing is stored and waiters run
            // until their 15-second limit.
            queryCache[textUrlQuery] = it
            fnCallback(it)
        }
    }

    //====================================================
// REQUEST_WEB_API_ONLINE -----------------
    class ApiRequestTask(urlPath : String, reqData: JSONObject?, fnCallback: (String?) -> Unit)

        : AsyncTask<String, Unit, String?>()
    {
        /**
         * The constructor parameters are copied into private fields because they are not declared
         * as properties. The background step and the completion step read them from here.
         */
        private val urlPath : String = urlPath
        private val reqData : JSONObject? = reqData
        private val fnCallback : (String?) -> Unit = fnCallback

        /**
         * Created in onPreExecute only when appContext is set, and dismissed in onPostExecute.
         * Otherwise it stays null, and the safe call skips the dismiss.
         */
        private var loadingDialog : AlertDialog? = null

        /**
         * Constructing the task starts it, so callers only create an instance. AsyncTask.execute
         * must run on the main thread, and by default it queues tasks on a serial executor, so
         * requests run one after another in the order they were started.
         */
        init {this.execute()}

        /**
         * Returns the response body only for HTTP 200. forEachLine drops the line breaks, so a
         * multi-line body arrives as one joined line. Any other status returns null without
         * setting hasError, so the listener hears nothing and the callback gets null.
         */
        override fun doInBackground(vararg params: String?): String? {
            // ----------------------------------------------------------------
            if(activeRequests <= 0) return null

            Thread.sleep(100)

            Log.e("Startup", "HttpAsync. urlPath:$urlPath")
            // The address is serverUrl with urlPath appended as-is, so every path passed in starts
            // with "/".
            val urlConnection = (URL("$serverUrl$urlPath").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                doInput = true
                useCaches = false
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Connecting and reading may each take up to 15 seconds before the exception path
                // below sets hasError.
                connectTimeout = 15000
                readTimeout = 15000
            }

            try {
                // CONNECT
                urlConnection.connect()

                // When reqData is null the output stream is still opened and closed, which sends
                // an empty POST body. The stream is closed before the response code is read.
                DataOutputStream(urlConnection.outputStream).apply {
                    if(reqData != null) {this.write(reqData.toString().toByteArray(charsetUtf8))}
                    this.flush()
                    this.close()
                }

                if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                    // RESPONSE1.
                    val streamIn = urlConnection.inputStream
                    val streamReader = BufferedInputStream(streamIn)
                    val bufReader = BufferedReader(InputStreamReader(streamReader))
                    with(StringBuilder()) {
                        bufReader.forEachLine {this.append(it)    }
                        // This runs on the background thread, and only after a 200 response has
                        // been read in full.
                        SessionStore.instance.loginState.notifyStateChanged(false)
                        return this.toString()
                    }
                }
            }
            catch (e: Exception) {
                // Marks the failure for onPostExecute, which reports lastError to the listener on
                // the main thread and then clears the flag.
                StartupApi.hasError = true

                Log.e("Startup", "HttpAsync. urlPath:$urlPath exception:$e")
                StartupApi.lastError = String.format("$urlPath : $e")
            }
            return null
        }

        override fun onPreExecute() {
            // Runs on the main thread before doInBackground. Without a context the task runs with
            // no dialog.
            val context = StartupApi.appContext ?: return

            // The dialog is not cancelable, so it stays on screen until onPostExecute dismisses
            // it. Its window background is made transparent, and the progress bar's indeterminate
            // drawable is tinted white with MULTIPLY.
            val view = LayoutInflater.from(context).inflate(R.layout.popup_loading, StartupApi.rootView, false)
            with (AlertDialog.Builder(context)) {
                // 투명 배경
                val drawable = android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT)
                // 다이얼로그 생성

                this.setCancelable(false)
                this.setView(view)
                // show() returns the dialog that is displayed, and it is kept so onPostExecute can
                // dismiss it.
                this@ApiRequestTask.loadingDialog = this.show()
                val window  = this@ApiRequestTask.loadingDialog?.window
                window?.setBackgroundDrawable(drawable)
                val progressBar = this@ApiRequestTask.loadingDialog?.findViewById<android.widget.ProgressBar>(ViewIds.progressBar)
                progressBar?.indeterminateDrawable?.setColorFilter(
                    android.graphics.Color.WHITE,
                    android.graphics.PorterDuff.Mode.MULTIPLY
                )
            }
        }

        /**
         * The steps run in a fixed order: dismiss the dialog, report any pending error, reset
         * hasError and appContext, and only then call the callback. Because of this order, the
         * listener still hears about an error even when the callback is dropped below.
         */
        override fun onPostExecute(result: String?) {
            this@ApiRequestTask.loadingDialog?.dismiss()
            // ----------------------------------------------------------------
            if(StartupApi.hasError) StartupApi.listener?.onRequestError(StartupApi.lastError)

            StartupApi.hasError = false
            // After this, tasks started later show no dialog unless setContextViews supplies a
            // context again.
            StartupApi.appContext = null


            super.onPostExecute(result)

            // When activeRequests has dropped to zero or below while the task ran, the result is
            // dropped and fnCallback is never called.
            if(activeRequests <= 0) return

            fnCallback(result)
        }
    }


    // REQUEST_API ====================================================================================
    fun login(email: String, password: String, authType:String="", authToken:String = "", fnCallback: (String, String) -> Unit) {
        // auth_type and auth_token are added only for a non-empty authType. The callback runs only
        // when a body arrives, and on failure nothing is called back. It receives
        // otp_required_user_id and error, each of which is "" when absent, because optString falls
        // back to an empty string.
        var reqData = JSONObject().apply {
            put("client_platform", "android")
            put("client_version", SessionStore.instance.versionCode)
            put("client_language", SessionStore.instance.region)
            put("client_country", AppUtils.getCountryIso3())
            put("device_build_id", SessionStore.instance.deviceId)
            put("email", email)
            put("password", password)
            if(authType.isNotEmpty()) {
                put("auth_type", authType)
                put("auth_token", authToken)
            }
        }
        ApiRequestTask("/api/account/login", reqData) { textHttp ->
            if(isNotEmpty(textHttp)) {
                val jsonRoot = JSONObject(textHttp)
                //-------------------------------------------------------------
                val errorCode = jsonRoot.optString("error")

                // The session is updated from the reply even when the reply carries an error code,
                // and this happens before the callback sees that code.
                SessionStore.instance.userSession.updateFromJson(jsonRoot)

                val otpUserId = jsonRoot.optString("otp_required_user_id")

                fnCallback(otpUserId, errorCode)
            }
        }
    }

    /**
     * Sends the push token together with the current access token. adid is included only when it
     * is non-empty, and the caller gets no result back.
     */
    fun registerPushToken(pushToken: String, adid: String) {
        var reqData = JSONObject().apply {
            put("access_token", SessionStore.instance.userSession.accessToken)
            put("client_platform", "android")
            put("token", pushToken)
            if(adid.isNotEmpty()) {put("adid", adid)}
        }
        ApiRequestTask("/api/account/push_token_register", reqData) { textHttp ->
            if(isNotEmpty(textHttp)) {
                val jsonRoot = JSONObject(textHttp)
                //-------------------------------------------------------------
                val isRegistered = jsonRoot.optBoolean("is_registered")

            }
        }
    }

    // 토큰 갱신
    fun refreshToken(fnCallback: (String) -> Unit) {
        // Unlike the other requests, the callback runs even when no body arrives. It gets
        // "http_connection_error" in that case, the server's error code when there is one, or ""
        // on success.
        var reqData = JSONObject().apply {
            put("access_token", SessionStore.instance.userSession.accessToken)
            put("client_platform", "android")
            put("client_version", SessionStore.instance.versionCode)
            put("client_language", SessionStore.instance.region)
            put("client_country", AppUtils.getCountryIso3())
        }
        ApiRequestTask("/api/account/refresh_token", reqData) { textHttp ->
            val errorCode : String
            if(isNotEmpty(textHttp)) {
                val json = JSONObject(textHttp)
                //-------------------------------------------------------------
                errorCode = json.optString("error")

                // A blank or whitespace-only error counts as success. Any other code resets
                // SessionStore first, and the same reply is then still applied to the user session
                // by updateFromJson.
                if(errorCode.isNotBlank()) {
                    SessionStore.instance.reset()
                }

                SessionStore.instance.userSession.updateFromJson(json)
            }
            else {
                errorCode = "http_connection_error"
            }

            fnCallback(errorCode)

        }
    }

    /**
     * Turns each array element into a ServiceItem. If any element fails to parse, for example when
     * the second of three entries is not an object and getJSONObject throws, the items already
     * read are discarded and an empty list is returned.
     */
    fun parsePromotions(viewGroup : String, pageNumber: Int, jsonListPromotion : JSONArray) : ArrayList<SessionStore.ServiceItem> {

        var listItem = ArrayList<SessionStore.ServiceItem>()
        try {
            for (i in 0 until jsonListPromotion.length()) {
                val item = SessionStore.ServiceItem()
                val jsonItem = jsonListPromotion.getJSONObject(i)

                item.groupName = jsonItem.optString("group_name")
                item.key = jsonItem.optString("promotion_key")
                item.name = jsonItem.optString("promotion_name")
                item.viewCount = jsonItem.optInt("view_count")
                item.comment = jsonItem.optString("comment")

                item.startDate = jsonItem.optString("date_live_from")
                item.endDate = jsonItem.optString("date_live_to")
                item.partnerName = jsonItem.optString("partner_display_name")
                item.setPartnerUrlWeb(jsonItem.optString("partner_url_web"))
                item.logoPath = jsonItem.optString("partner_path_logo")

                item.linkUrl = jsonItem.optString("link_url")
                item.bannerPath = jsonItem.optString("path_banner")

                Log.d("Startup", "grounName:" + item.groupName+ ", key : " + item.key + ", name :" + item.name + ", viewCount:" + item.viewCount + "  ")

                // optString returns "" for a missing promotion_key, so items without a key are
                // dropped here.
                if (item.key.length > 0) {listItem.add(item)}
            }
        }
        catch (je: Exception) {
            Log.d("Startup", "isNot JSON OBJECT")
            listItem = ArrayList<SessionStore.ServiceItem>()
        }

        return listItem
    }

    /**
     * Page 1 clears the group's lists before adding, and later pages append to them. The favorite
     * group fills savedItems and deadlineItems, while other groups fill itemsByCategory.
     * list_commercial_upper always goes to itemsByRegion. The callback gets true if either array
     * produced items, and false when both are empty or missing.
     */
    fun loadPromotionPage(viewGroup : String, pageNumber: Int, fnCallback: (Boolean) -> Unit) {

        var reqData = JSONObject().apply {
            put("access_token", SessionStore.instance.userSession.accessToken)
            put("view_group", viewGroup)
            put("page_number", pageNumber)
        }
        ApiRequestTask("/api/product/promotion_view", reqData) { textHttp ->
            if(isNotEmpty(textHttp)) {
                val jsonRoot = JSONObject(textHttp)
                //-------------------------------------------------------------
                var isNeedNextPage = false
                val data = SessionStore.instance

                // Clearing only happens on page 1, and only for lists that already exist. A group
                // with no entry in either map has nothing to clear.
                if (viewGroup == data.favoriteTag) {
                    if (pageNumber == 1) {
                        data.savedItems.clear()
                        data.deadlineItems.clear()
                    }
                } else {
                    if (pageNumber == 1) {
                        data.itemsByCategory[viewGroup]?.clear()
                        data.itemsByRegion[viewGroup]?.clear()
                    }
                }
                //---------------------------------------
                val jsonList = jsonRoot.optJSONArray("list_promotion")
                if (jsonList != null) {
                    val listItem = parsePromotions(viewGroup, pageNumber, jsonList)
                    if (listItem.size > 0) {
                        if (viewGroup == data.favoriteTag) {
                            for (item in listItem) {

                                if (viewGroup == data.favoriteTag) {
                                    data.savedItems.add(item)

                                    // The end date is read as yyyyMMdd. For "20230912" the end is 12
                                    // September 2023 at 23:00 local time, since Calendar months
                                    // start at 0. If that moment is now or later, the item is
                                    // hidden and also listed as upcoming. Seconds and milliseconds
                                    // come from the current time.
                                    val dateCode8 = item.endDate // "20230912"
                                    if (dateCode8.length >= 8) {
                                        val yyyy = dateCode8.substring(0, 4).toInt()
                                        val mm = dateCode8.substring(4, 6).toInt()
                                        val dd = dateCode8.substring(6, 8).toInt()
                                        val endDate = java.util.Calendar.getInstance()
                                        endDate.set(yyyy, mm - 1, dd, 23, 0)
                                        val nowDate = System.currentTimeMillis()
                                        if (endDate.timeInMillis >= nowDate) {
                                            item.isVisible = false
                                            data.deadlineItems.add(item)
                                            // The yyyyMMdd strings sort lexically in date order,
                                            // so "20230912" comes before "20231001".
                                            data.deadlineItems.sortBy { it.endDate }
                                        }
                                    }
                                    // savedItems is re-sorted after every add, by viewCount and then
                                    // by endDate.
                                    data.savedItems.sortWith(compareBy({ it.viewCount }, { it.endDate }))
                                }
                            }
                        } else {
                            // The first list for a group is stored as the list object itself, and
                            // later pages add their items to it one by one.
                            if (data.itemsByCategory[viewGroup] == null) {
                                data.itemsByCategory[viewGroup] = listItem
                            } else {
                                for (item in listItem) {data.itemsByCategory[viewGroup]?.add(item)}
                            }
                        }
                        isNeedNextPage = true
                    }
                }
                val jsonListSmall = jsonRoot.optJSONArray("list_commercial_upper")
                if (jsonListSmall != null) {
                    val listItem = parsePromotions(viewGroup, pageNumber, jsonListSmall)
                    if (listItem.size > 0) {
                        // The commercial list is kept per view group in itemsByRegion, the same
                        // way whether or not the group is the favorite tag.
                        if (data.itemsByRegion[viewGroup] == null) {
                            data.itemsByRegion[viewGroup] = listItem
                        } else {
                            for (item in listItem) {data.itemsByRegion[viewGroup]?.add(item)}
                        }
                        isNeedNextPage = true
                    }
                }
                //--------------------------------------------
                fnCallback(isNeedNextPage)
            } else {
                // A request that failed reports no next page, so the caller's spinner stops.
                fnCallback(false)
            }
        }
    }

    // 계정 연동 상태를 조회한다.
    fun requestLinkStatus(fnCallback: () -> Unit) {
        var reqData = JSONObject().apply {put("access_token", SessionStore.instance.userSession.accessToken)}
        ApiRequestTask("/api/account/link_status", reqData) { textHttp ->
            if(isNotEmpty(textHttp)) {
                val jsonRoot = JSONObject(textHttp)
                //-------------------------------------------------------------
                Log.w("Startup", "reqAccountLinkStatus. textHttp:$textHttp")

                val   jsonUserConfig= jsonRoot.optJSONObject("user_config")
                if (jsonUserConfig != null) {
                    val jsonListCoin = jsonUserConfig.optJSONArray("list_coin_favorite")
                    if (jsonListCoin != null) {
                        for (i in 0 until jsonListCoin.length()) {
                            if (jsonListCoin.getString(i).isNotEmpty()) {

                                val giftCode = jsonListCoin.getString(i)
                            }
                        }
                    }
                }

                fnCallback()

            }
        }
    }

    // 서비스 상태 및 모든 광고그룹 조회
    fun requestServiceStatus(fnCallback: () -> Unit) {

        // Goes through postCached, so calls with the same language and country within 5 seconds
        // share one reply. The callback runs only when a body arrives. The reply's three sections
        // are each handled only if present: service_operation, service_page_contents and
        // product_promotion.
        var reqData = JSONObject().apply {
            put("client_language", SessionStore.instance.region)
            put("client_country", AppUtils.getCountryIso3())
        }
        Log.d("Startup", "reqServiceStatus. START:" + SessionStore.instance.region + " COUNTRY:" + AppUtils.getCountryIso3() + "")

        postCached("/api/service/status", reqData) {
            textHttp ->

            Log.d("Startup", "reqServiceStatus. jsonRoot1:$textHttp")
            if(isNotEmpty(textHttp)) {
                val jsonRoot = JSONObject(textHttp)
                //-------------------------------------------------------------
                var jsonIntro : JSONObject?

                jsonIntro = jsonRoot.optJSONObject("service_operation")
                if (jsonIntro != null) {
                    val versionMinAndroid = jsonIntro.optString("version_min_android")
                    val versionUpdateAndroid = jsonIntro.optString("version_update_android")
                    val downloadUrlAndroid = jsonIntro.optString("download_url_android")

                    val isServiceOffline = AppUtils.isPositiveInt(jsonIntro, "is_offline")
                    val offlineMessage = jsonIntro.optString("offline_message")
                    // The checks run in priority order. Offline wins over any update prompt, then
                    // the forced update, then the optional one. Example: with versionCode 120, a
                    // minimum of "125" calls onForceUpdate. With a minimum of "100" and an update
                    // version of "130", onUpdateAvailable is called. A missing or non-numeric
                    // version reads as 0, so it never prompts.
                    if (isServiceOffline)
                    {
                        listener?.onServiceOffline(offlineMessage)// 서비스 중지
                    }
                    else if(SessionStore.instance.versionCode < (versionMinAndroid.toLongOrNull() ?: 0L)) {listener?.onForceUpdate(downloadUrlAndroid)}// 필수 업데이트
                    else if(SessionStore.instance.versionCode < (versionUpdateAndroid.toLongOrNull() ?: 0L)) {listener?.onUpdateAvailable(downloadUrlAndroid)}// 선택 업데이트
                }

                jsonIntro = jsonRoot.optJSONObject("service_page_contents")
                if (jsonIntro != null) {
                    // The notes are rebuilt from scratch only when this section is present. Only
                    // entries whose type_content is "visit_link" become notes, with the banner
                    // path as text and the link as body. Because getOrPut creates a key's list on
                    // its first note, keys with no such entries get no list.
                    SessionStore.instance.notesByKey.clear()
                    val keys = jsonIntro.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val jarray = jsonIntro.optJSONArray(key)
                        if (jarray != null) {
                            for (i2 in 0 until jarray.length()) {
                                val it = jarray.getJSONObject(i2)
                                val text = it.optString("banner_filepath")
                                if (it.optString("type_content") == "visit_link") {
                                    val body = it.optString("link_url")
                                    val note = SessionStore.Note()
                                    note.setText(text)
                                    note.setBody(body)
                                    (SessionStore.instance.notesByKey.getOrPut(key) { ArrayList() }).add(note)
                                }
                            }
                        }
                    }
                    // 모두 펼쳐준다.
                    SessionStore.instance.holders.forEach{it.setExpanded(true)}
                }
                //-------------------------------------------------------------
                jsonIntro = jsonRoot.optJSONObject("product_promotion")
                if (jsonIntro != null) {
                    val jsonListGroup =jsonIntro.optJSONArray("list_group_info")
                    if (jsonListGroup != null) {
                        val listGroup = ArrayList<SessionStore.ItemGroup>()
                        for (i2 in 0 until jsonListGroup.length()) {
                            // Elements whose JSON text is empty are skipped. Every other element
                            // is read as an object describing one menu group.
                            if (jsonListGroup.getString(i2).isNotEmpty()) {
                                val app = jsonListGroup.getJSONObject(i2)
                                val nav = SessionStore.ItemGroup()
                                nav.name = app.optString("group_name")
                                nav.title = app.optString("display_name")
                                nav.title = app.optString("display_name")
                                nav.order = app.optInt("display_order")
                                nav.code = app.optString("attr_code")
                                nav.parentCode = app.optString("parent_code")
                                listGroup.add(nav)

                                Log.d("Startup", "adGroup name:" + nav.name + ", display name:" + nav.title + ", att:" + nav.code)
                            }
                        }
                        // 메뉴를 정리한다. 먼저 하위 메뉴를 이동---------------------
                        for (nav in listGroup) {
                            // Each group that has a parentCode is added to every group whose code
                            // matches it, and that parent's children are re-sorted by order after
                            // each add. Because the loop covers the whole list, grandchildren are
                            // attached to their parents as well.
                            if (nav.parentCode.isNotEmpty()) {
                                for (navParent in listGroup) {
                                    if (navParent.code == nav.parentCode) {
                                        navParent.children.add(nav)
                                        navParent.children.sortBy { it.order }
                                    }
                                }
                            }
                        }
                        // 이동된 하위 메뉴는 삭제한다. ---------------------------
                        val iter = listGroup.iterator()
                        // Every group with a parentCode is removed from the top level, including
                        // one whose parent code matched no group. Such a group is then not shown
                        // anywhere.
                        while (iter.hasNext()) {
                            val nav = iter.next()
                            if (nav.parentCode.isNotEmpty()) {
                                iter.remove()

                            }
                        }
                        //---------------------------
                        listGroup.sortBy { it.order }
                        // 메뉴가 변경되었는지를 알린다.-----------
                        var menuCount = 0
                        // menuChanged is set when a top-level name differs at the same position or
                        // the new list is longer or shorter. It is never cleared here.
                        for (nav in listGroup) {
                            if (menuCount < SessionStore.instance.groups.size) {
                                Log.d("Startup", "g1:" + nav.name + ", g2:" + SessionStore.instance.groups[menuCount].name )
                                if (nav.name != (SessionStore.instance.groups[menuCount].name)) {
                                    SessionStore.instance.menuChanged = true
                                    Log.d("Startup", "탭 메뉴 변경" )
                                }
                            } else {
                                SessionStore.instance.menuChanged = true
                                Log.d("Startup", "탭 메뉴 변경2" )
                            }
                            menuCount++
                        }
                        // A shorter menu also counts as changed. Example: with old groups A, B, C
                        // and new groups A, B, menuCount ends at 2, which is less than 3.
                        if (menuCount < SessionStore.instance.groups.size) SessionStore.instance.menuChanged = true
                        //----------
                        SessionStore.instance.groups = listGroup
                        SessionStore.instance.groups.sortBy { it.order }
                    }
                }

                // The callback runs after all three sections are processed, so the caller sees the
                // new groups, notes and menuChanged together.
                fnCallback()

            }
        }

    }

    // 홍보 정보 횟수 업데이트 -- 목록내 조회/클릭수 증가.
    fun updatePromotionCount(keyString: String, isViewCountUp: Boolean, isClickCountUp: Boolean, fnCallback: () -> Unit) {
        // is_view and is_click are sent as 1 only when their flag is true, so with both false
        // neither field is sent. The callback runs only when a body arrives, and it gets none of
        // the reply's content.
        var reqData = JSONObject().apply {
            put("access_token", SessionStore.instance.userSession.accessToken)
            put("promotion_key", keyString)
            if (isViewCountUp) {put("is_view", 1)}
            if (isClickCountUp) {put("is_click", 1)}
        }
        ApiRequestTask("/api/product/promotion_count", reqData) { textHttp ->
            Log.d("Startup", "reqSetProductPromotionCount. sonRoot1:$textHttp")
            if(isNotEmpty(textHttp)) {
                val jsonRoot = JSONObject(textHttp)
                //-------------------------------------------------------------

                fnCallback()
            }
        }
    }

    // 관심 표시를 추가하거나 삭제한다.
    fun setPromotionFavorite(keyString: String, isAddFavorite: Boolean, fnCallback: (Int, Int) -> Unit) {
        // Exactly one of want_add and want_remove is sent, chosen by isAddFavorite.
        var reqData = JSONObject().apply {
            put("access_token", SessionStore.instance.userSession.accessToken)
            put("promotion_key", keyString)

            if (isAddFavorite) {put("want_add", 1)} else {put("want_remove", 1)}
        }
        ApiRequestTask("/api/product/promotion_favorite", reqData) { textHttp ->
            Log.d("Startup", "reqSetProductPromotionFavorite. sonRoot1:$textHttp")
            if(isNotEmpty(textHttp)) {
                val jsonRoot = JSONObject(textHttp)
                //-------------------------------------------------------------
                // 추가되었다.
                val isAdded = jsonRoot.optInt("is_added")
                // 삭제되었다.
                val isRemoved = jsonRoot.optInt("is_removed")
                // optInt returns 0 for a missing field, so the caller gets 0 for whichever result
                // the reply leaves out. When no body arrives, the callback is not called at all.
                fnCallback(isAdded, isRemoved)
            }
        }
    }
}
