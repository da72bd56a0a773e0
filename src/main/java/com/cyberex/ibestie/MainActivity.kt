/*
 * Hosts a local HTML page in a WebView and drives it both ways: the page calls in through the
 * bridge registered as "Android", and the activity pushes JavaScript calls back through
 * runScriptOnUiThread. onCreate builds the speech controller, configures and loads the WebView,
 * then checks the record-audio permission, so micUtils must exist before any permission result
 * arrives. Mic commands pass through applyMicStatus, which starts or stops recognition or, for any
 * other action, records it in currentScreenState. Back presses first ask the page whether a popup
 * is open, and preferences hold the consent flag and per-month login counts.
 */
package com.cyberex.ibestie

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import app.FBUtils
import app.MicAction
import app.PageLoadClient
import app.bridge.GPTHelper
import app.bridge.ScriptBridge
import app.bridge.WebMenuBridge
import app.bridge.escapeForJs
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import kotlinx.coroutines.flow.MutableStateFlow
import provider.FirestoreProvider
import unnamed.SpeechController

class MainActivity : ComponentActivity() {
    /**
     * One preferences file holds both the consent flag and the login counts read by
     * buildLoginCountText.
     */
    val prefsName = "login_prefs"
    /**
     * Keys beginning with this prefix count as login totals, and the rest of the key becomes the
     * label, e.g. monthly_login_count_abc gives abc.
     */
    val monthlyLoginCountPrefix = "monthly_login_count_"
    /**
     * Starting value of currentScreenState until the page reports another screen.
     */
    private val defaultAction = MicAction.LOGIN
    companion object {
        /** Run when a GPT answer has nothing to show: ends the page's typing wait. */
        const val DEFAULT_SCRIPT = "gstopTypingAnimation();"
        private const val CONSENT_SHOWN = "consent_shown"
    }

    /** The page's current screen, set by applyMicStatus and by callGPT. */
    val currentScreenState = MutableStateFlow(defaultAction)
    /**
     * Created on first use, not when the activity is constructed.
     */
    val vmodeSoundEffect by lazy { VmodeSoundEffect() }

    /**
     * Assigned in onCreate; the permission callback, onPause and onDestroy all rely on it being
     * set by then.
     */
    lateinit var micUtils: SpeechController
    lateinit var webView: WebView
    /**
     * Time of the last press that showed the exit toast; it starts at zero, so the first press can
     * never exit.
     */
    private var lastBackPressTime: Long = 0

    @SuppressLint("SetJavaScriptEnabled")
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Built before the permission check below, because setMicPermissionGranted writes into it.
        micUtils = SpeechController(this, ScriptBridge(0, this), ScriptBridge(1, this), ScriptBridge(2, this))
        GPTHelper.apiKey = getString(R.string.BuildConfig_api_key_second_part) + getString(R.string.BuildConfig_api_key_first_part) + "YOUR_API_KEY_SUFFIX"
        val description = ActivityManager.TaskDescription(getString(R.string.app_name), null,
            getColor(R.color.black)
        )
        setTaskDescription(description)
        webView = findViewById(R.id.web)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        webSettings.databaseEnabled = true
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        // The client and the bridge are attached before loadUrl, so the bridge is visible to the
        // page's scripts from its first load.
        webView.webViewClient = PageLoadClient(this)
        webView.addJavascriptInterface(WebMenuBridge(this), "Android")
        webView.loadUrl("file:///android_asset/www/index.html")
        FirestoreProvider.getInstance().initialize()
        // When already granted only the flag is set and recognition is not started; otherwise the
        // launcher result later sets the flag and switches the mic on or off.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            Log.d("MicStatus", "초기 체크: 권한 있음")
            setMicPermissionGranted(true)
        } else {
            Log.d("MicStatus", "초기 체크: 권한 없음, 권한 요청 시작")
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    /**
     * Adds each fixed title and body as a new document in the help board collection, one
     * asynchronous add per post, and the callback only prints the outcome. Each run creates a
     * fresh set of documents, because add always makes a new document id.
     */
    fun postHelpPosts() {
        val helpPosts = listOf(
            "앱 사용이 처음이신가요?" to """
            iBestie 앱을 처음 사용하시는 분들을 위한 기본 가이드입니다.
            1. 회원가입 후 로그인을 해주세요.
            2. 메인 화면에서 원하시는 기능을 선택하실 수 있습니다.
            3. 좌측 상단의 메뉴를 통해 다양한 기능을 이용하실 수 있습니다.
            문의사항이 있으시면 언제든 고객센터로 연락 주세요.
            """,

            "비밀번호를 잊어버리셨나요?" to """
            비밀번호 재설정 방법을 안내해드립니다:
            1. 로그인 화면에서 '비밀번호 찾기'를 선택해주세요.
            2. 가입 시 등록한 휴대폰 번호를 입력해주세요.
            3. 인증번호 확인 후 새로운 비밀번호를 설정하실 수 있습니다.
            변경된 비밀번호로 로그인하시면 됩니다.
            """,

            "위치 서비스 이용 안내" to """
            위치 기반 서비스 이용 방법입니다.
            1. 설정 메뉴에서 위치 서비스를 활성화해주세요.
            2. 앱 권한 설정에서 위치 접근을 허용해주세요.
            3. 메인 화면에서 주변 정보를 확인하실 수 있습니다.
            정확한 위치 정보 이용을 위해 GPS 사용을 권장드립니다.
            """,

            "알림 설정 방법" to """
            앱 알림 설정 방법을 안내해드립니다:
            1. 설정 메뉴에서 '알림 설정'을 선택하세요.
            2. 원하시는 알림 유형을 선택하실 수 있습니다.
            3. 각 알림별로 시간 설정이 가능합니다.
            4. 방해금지 시간 설정도 가능합니다.
            알림은 언제든지 켜고 끌 수 있습니다.
            """,

            "프로필 수정하기" to """
            프로필 정보 수정 방법입니다:
            1. 메뉴에서 '프로필' 항목을 선택해주세요.
            2. 수정하고 싶은 정보를 선택하세요.
            3. 프로필 사진, 닉네임 등을 변경하실 수 있습니다.
            4. 수정 완료 후 저장 버튼을 눌러주세요.
            개인정보 보호를 위해 비밀번호 인증이 필요할 수 있습니다.
            """,

            "앱 최신 버전으로 업데이트하기" to """
            앱 업데이트 방법을 안내해드립니다:
            1. Play Store에서 iBestie를 검색해주세요.
            2. 업데이트 버튼이 보이면 클릭해주세요.
            3. 업데이트 완료 후 앱을 다시 실행해주세요.
            최신 버전 사용 시 더 나은 서비스 이용이 가능합니다.
            """
        )

        for ((title, content) in helpPosts) {
            val boardId = "iBestie_Help"
            val authorName = "관리자"
            val callback: (Boolean, String?) -> Unit = { success, _ ->
                if (success) {
                    println("게시물 작성 완료: $title")
                } else {
                    println("게시물 작성 실패: $title")
                }
            }
            Log.d("FBUtils", "addPost 시작: boardId=$boardId, title=$title")
            // Checked for every post, so with no signed-in user each post reports failure through
            // the callback and nothing is written.
            if (FirebaseAuth.getInstance().currentUser == null) {
                Log.e("FBUtils", "로그인되지 않은 상태")
                callback(false, "로그인이 필요합니다.")
                continue
            }
            if (title.isBlank() || content.isBlank()) {
                Log.e("FBUtils", "제목 또는 내용이 비어있음")
                callback(false, "제목과 내용을 입력해주세요.")
                continue
            }
            // createdAt is filled in by the server when the write is applied, not taken from the
            // device clock.
            val post = hashMapOf<String, Any>(
                "title" to title,
                "content" to content,
                "createdAt" to FieldValue.serverTimestamp()
            )
            // 공지 게시판에만 작성자 이름을 붙임
            if (boardId == "NEWS" && authorName.isNotBlank()) {
                post["authorName"] = authorName
            }
            Log.d("FBUtils", "Firestore에 데이터 추가 시도: $post")
            // The loop does not wait for the listeners, so all posts are sent back to back and may
            // complete in any order.
            FBUtils.db.collection(boardId).add(post)
                .addOnSuccessListener { callback(true, null) }
                .addOnFailureListener { e -> callback(false, e.message) }
                .addOnCompleteListener { }
        }
    }
    /**
     * The result is the JSON-encoded value from the page, so a JavaScript true arrives as the
     * string "true". An open popup is closed and the press consumed; otherwise a second press
     * within 2000 ms of the last toast exits, e.g. presses at 10000 and 11500 ms exit, while 10000
     * and 12500 ms show the toast again.
     */
    private fun handleBackPressResult(result: String?) {
        if (result == "true") {
            webView.evaluateJavascript("javascript:gClosePopup()", null)
            return
        }
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastBackPressTime < 2000) {
            super.onBackPressed()
            return
        }
        lastBackPressTime = currentTime
        Toast.makeText(this, R.string.system_3, Toast.LENGTH_SHORT).show()
    }

    private fun handleBackNavigation() {
        // The page answers asynchronously on the UI thread, so the decision is made inside the
        // callback.
        webView.evaluateJavascript("javascript:window.gIsPopupShow()") { result ->
            handleBackPressResult(result)
        }
    }

    /**
     * Registered as a property initializer so it exists before the activity starts, as
     * registerForActivityResult requires.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            Log.d("MicStatus", "permissionLauncher: 권한 결과 $isGranted")
            setMicPermissionGranted(isGranted)
            // When granted, applyMicStatus finds the permission and starts recognition; when
            // denied, it only stops listening.
            applyMicStatus(if (isGranted) MicAction.ON else MicAction.OFF)
        }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun applyMicStatus(action: MicAction) {
        when (action) {
            MicAction.ON -> {
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.RECORD_AUDIO
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    micUtils.hasPermission = true
                    micUtils.startRecognizer()
                    runScriptOnUiThread("gSetMicStatus('on');")
                } else {
                    permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                }
            }

            MicAction.OFF -> {
                micUtils.stopListening()
            }

            else -> currentScreenState.value = action
        }
    }

    /** Greets the signed-in user in a page bubble. */
    fun showGreeting() {
        // The address is escaped before it goes inside the single-quoted JavaScript string
        // literal.
        runScriptOnUiThread("gShowGreeting('${escapeForJs(FirebaseAuth.getInstance().currentUser?.email)}')")
    }

    /** Shows the page's consent notice once; that it was shown is kept in preferences. */
    fun showConsentIfNeeded() {
        val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(CONSENT_SHOWN, false)) {
            runScriptOnUiThread("gShowConsent()")
            // The flag is saved as soon as the script is queued, without waiting for the user's
            // answer, so the notice appears at most once while the preferences are kept.
            prefs.edit().putBoolean(CONSENT_SHOWN, true).apply()
        }
    }

    private fun setMicPermissionGranted(granted: Boolean) {
        Log.d("MicStatus", "권한 상태 업데이트: $granted")
        micUtils.hasPermission = granted
    }

    fun runScriptOnUiThread(script: String) {
        // Posts to the UI thread because evaluateJavascript must run there, which lets callers use
        // it from any thread.
        runOnUiThread { webView.evaluateJavascript(script, null) }
    }

    override fun onBackPressed() {
        // Replaces the default handling; super.onBackPressed runs only from handleBackPressResult.
        handleBackNavigation()
    }


    override fun onDestroy() {
        // The recognizer is released first; if that throws, webView.destroy is skipped but
        // super.onDestroy still runs.
        try {
            micUtils.release()
            webView.destroy()
        } catch (e: Exception) {
            Log.e("MainActivity", "Cleanup error", e)
        }
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Recognition stops and the page is told the mic is off whenever the activity leaves the
        // foreground.
        micUtils.stopListening()
        runScriptOnUiThread("gSetMicStatus('off');")
        Log.d("AppLifecycle", "앱 백그라운드 전환: 마이크 중지")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a result tagged 123 is handled, and an empty grant array counts as denied.
        if (requestCode == 123) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("MicStatus", "onRequestPermissionsResult: 권한 승인")
                setMicPermissionGranted(true)
            } else {
                setMicPermissionGranted(false)
            }
        }
    }


    /**
     * Keeps every Int value under a prefixed key, strips the prefix and returns one HTML block per
     * entry, sorted by label; values of other types are ignored. E.g. monthly_login_count_b=3 and
     * monthly_login_count_a=5 give "<h3>a</h3><br>a tag: 5" then "<h3>b</h3><br>b tag: 3" on the
     * next line. With no matching keys the result is an empty string.
     */
    fun buildLoginCountText(context: Context): String {
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val loginData: MutableMap<String, Int> = mutableMapOf()

        // 1. SharedPreferences의 모든 데이터를 가져옴
        val allEntries = prefs.all
        for ((key, value) in allEntries) {
            // 2. "monthly_login_count_"로 시작하는 키만 필터링
            if (key.startsWith(monthlyLoginCountPrefix)) {
                // 3. 키에서 prefix를 제거
                val formattedKey = key.substring(monthlyLoginCountPrefix.length)
                if (value is Int) {
                    loginData[formattedKey] = value // Map에 추가
                }
            }
        }
        // Map 데이터 로그 출력 (key=value 형식)
        Log.d("(중요)", "Map data: $loginData")
        // 4. 키 순으로 정렬 후 포맷
        val htmlFormat = loginData.entries.sortedBy { it.key }.joinToString("\n") { (key, value) ->
            "<h3>$key</h3><br>$key tag: $value"
        }
        // Same entries in plain text, used only for the log line; the HTML form is what is
        // returned.
        val normalLineBreaks = loginData.entries.sortedBy { it.key }.joinToString("\n") { (key, value) ->
            "$key\n$key tag: $value"
        }
        // 포맷된 텍스트 로그 출력
        Log.d("(중요)", "Text format: $normalLineBreaks")
        return htmlFormat
    }

}
