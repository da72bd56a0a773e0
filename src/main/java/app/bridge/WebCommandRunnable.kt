/*
 * Runs one command sent from the web page and reports back by handing JavaScript snippets to
 * activity.runScriptOnUiThread. The meaning of each constructor value depends on the command:
 * value1 and value2 carry an email and password, a phone number and code, or a key and value,
 * while value3 and value4 are read only by signUp. Firebase Auth, Realtime Database and Firestore
 * calls finish asynchronously, so each branch builds a local onComplete lambda or callback that
 * the listeners invoke later. Phone verification takes two runs: sendVeriCode starts it, and
 * veriCode later reads AppSession.verificationId and fails when that is empty.
 */
package app.bridge

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.Query
import com.cyberex.ibestie.MainActivity
import app.MicAction as Screen
import signinimpl.SignInOutcomeImpl
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements Runnable so a caller can post it to a thread or handler; all inputs are fixed at
 * construction and one instance handles one command.
 */
class WebCommandRunnable(
    private val command: String,
    private val value1: String,
    private val value2: String,
    private val activity: MainActivity,
    private val value4: String,
    private val value3: String
) : Runnable {
    override fun run() {
        // Matching is exact and case-sensitive, and an unmatched command string makes run do
        // nothing.
        when (command) {
            "callGPT" -> {
                // The request runs on the IO dispatcher in a new scope that is not tied to the
                // activity lifecycle; every result switches back to Main before it touches the
                // activity.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val reply = GPTHelper.callGPT(value1)
                        val json = GPTHelper.parseJson(reply)
                        withContext(Dispatchers.Main) {
                            // When speech is present the script is replaced rather than appended
                            // to, so DEFAULT_SCRIPT runs only when speech is empty.
                            var script : String = MainActivity.DEFAULT_SCRIPT;
                            // detect_intents chooses the screen, and any value other than these
                            // five strings leaves the screen as it is; General writes
                            // currentScreenState directly instead of going through applyMicStatus.
                            if (json.get("detect_intents") == "MedicationManagement"
                            ) {
                                activity.applyMicStatus(Screen.MEDICATION) // 분석된 스크린 값
                            } else if (json.get("detect_intents") == "ScheduleManagement") {
                                activity.applyMicStatus(Screen.SCHEDULE)
                            } else if (json.get("detect_intents") == "EmergencyHelp") {
                                activity.applyMicStatus(Screen.HELP)
                            } else if (json.get("detect_intents") == "RecommendMusic") {
                                activity.applyMicStatus(Screen.MUSIC)
                            } else if (json.get("detect_intents") == "General") {
                                activity.currentScreenState.value = Screen.MAIN
                            }
                            if (json.get("speech").isNotEmpty()){
                                // The reply text passes through escapeForJs before it is wrapped
                                // in single quotes inside the generated call.
                                script = "gappendBubble('system', '" + escapeForJs(json.get("speech")) + "');"
                            }
                            // The value is compared with the string "true". When it matches, sound
                            // 2 plays and the stop-typing call is appended after the bubble
                            // script, so the bubble is added first.
                            if (json.get("needs_confirmation") == "true"){
                                activity.vmodeSoundEffect.play(2)
                                script += "gstopTypingAnimation();"
                            }
                            activity.runScriptOnUiThread(script)
                        }
                    } catch (e: Exception) {
                        // Any exception from the request, the parsing or the Main-thread block
                        // ends here, and the user gets a retry bubble and sound 3 instead of a
                        // screen change.
                        Log.e("GPT", "Error calling GPT", e)
                        withContext(Dispatchers.Main) {


                            val script = """
                                gappendBubble('system','죄송합니다. 다시 한번 말씀해주시겠어요?');
                            """.trimIndent()
                            activity.vmodeSoundEffect.play(3)
                            activity.runScriptOnUiThread(script)
                        }
                    }
                }
            }
            "signUp" -> {
                // Only a failure sends a script to the page, while success continues through
                // ResultCallback with code 2.
                val onComplete: (Boolean) -> Unit = { success ->
                    val script: String? = if (success) {
                        null
                    } else {
                        "signupError('회원가입 실패')"
                    }
                    script?.let {  activity.runScriptOnUiThread(it) }
                    if (success) ResultCallback(activity, 2).invoke(true, null)
                }
                val auth = FirebaseAuth.getInstance()
                val reference = FirebaseDatabase.getInstance().reference
                auth.createUserWithEmailAndPassword(this.value1, this.value2)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // The record stores the sign-in email as UserId, and login later looks
                            // the user up by matching that field.
                            val userId = value1
                            val userData = hashMapOf(
                                "UserName" to value4,
                                "UserId" to userId,
                                "Credit" to 0,
                                "phoneNumber" to value3
                            )
                            // Records are keyed by value3 under users, so a second sign-up with
                            // the same value3 overwrites the earlier record; resetPW and findID
                            // look accounts up by this key.
                            reference.child("users").child(value3)
                                .setValue(userData)
                                .addOnSuccessListener {
                                    println("회원 정보 저장 완료")
                                    onComplete(true)
                                }
                                .addOnFailureListener { e ->
                                    println("저장 실패: ${e.message}")
                                    onComplete(false)
                                }
                        } else {
                            // Account creation itself failed, so nothing is written to the
                            // database.
                            onComplete(false)
                        }
                    }
            }
            "login" -> {
                val onComplete: (Boolean) -> Unit = { success ->
                    val script: String? = if (success) {
                        null
                    } else {
                        "loginError('로그인 실패')"
                    }
                    script?.let {  activity.runScriptOnUiThread(it) }
                    if (success) {
                        // The screen, greeting and consent steps run at once. The profile lookup
                        // below runs independently and reports its result separately through
                        // HelpListCallback with code 0.
                        activity.applyMicStatus(Screen.MAIN)
                        activity.showGreeting()
                        activity.showConsentIfNeeded()
                        // Finds the user whose UserId equals the login email. If no record
                        // matches, firstOrNull gives null and the account is built with a null
                        // name instead of failing.
                        FirebaseDatabase.getInstance().reference.child("users").orderByChild("UserId").equalTo(value1)
                            .get().addOnSuccessListener { snapshot ->
                                val user = snapshot.children.firstOrNull()
                                val account = SignInOutcomeImpl.Account(value1, user?.child("UserName")?.value as String?)
                                HelpListCallback(activity, 0).invoke(true, null, SignInOutcomeImpl(account))
                            }.addOnFailureListener { e -> HelpListCallback(activity, 0).invoke(false, e.message, null) }
                    }
                }
                val auth = FirebaseAuth.getInstance()
                // The success or failure of the sign-in task is passed straight to onComplete.
                auth.signInWithEmailAndPassword(this.value1, this.value2)
                    .addOnCompleteListener { task -> onComplete(task.isSuccessful) }
            }
            "resetPW" -> {
                val onComplete: (Boolean) -> Unit = { success ->
                    val script: String? = if (success) {
                        null
                    } else {
                        "findPwCallback('계정정보가 없습니다.')"
                    }
                    script?.let {  activity.runScriptOnUiThread(it) }
                    if (success) {activity.runScriptOnUiThread("gFindPWSuccess()")}
                }
                val reference = FirebaseDatabase.getInstance().reference
                // Strips plus signs and spaces, so "+82 10 1234 5678" becomes "821012345678"; the
                // account is found only when this equals a users key exactly.
                val number = this.value1.replace("+","").replace(" ","")
                // orderByKey().equalTo returns at most the child with that key, and exists() tells
                // whether it was found. A query failure is reported the same way as a missing
                // account.
                reference.child("users").orderByKey().equalTo(number)
                    .get().addOnSuccessListener { snapshot ->
                        if (snapshot.exists()) {
                            onComplete(true)
                        } else {
                            onComplete(false)
                        }
                    }.addOnFailureListener { onComplete(false) }
            }
            "veriCode" -> {
                // Both the code in value1 and value2 must be non-empty. Otherwise only a toast
                // appears and no script goes back to the page.
                if (this.value1.length > 0 && this.value2.length > 0) {
                    val onComplete: (Boolean) -> Unit = { success ->
                        val script: String? = if (success) {
                            null
                        } else {
                            "vCodefailCallback('증명 실패')"
                        }
                        script?.let {  activity.runScriptOnUiThread(it) }
                        if (success) {activity.runScriptOnUiThread("gResetSucess('"+ value2+"')")}
                    }

                    // An empty verificationId means no code was sent in this session, so the check
                    // fails without contacting Firebase.
                    if (AppSession.verificationId.length > 0) {

                        // Pairs the stored verification ID with the code the user typed. Because
                        // the listener is registered with the activity, it is removed if the
                        // activity stops.
                        val credential = PhoneAuthProvider.getCredential(AppSession.verificationId, this.value1)
                        FirebaseAuth.getInstance().signInWithCredential(credential)
                            .addOnCompleteListener(activity) { task -> onComplete(task.isSuccessful) };
                    } else {
                        println("인증 정보가 없습니다. 먼저 인증번호를 요청해주세요.")
                        onComplete.invoke(false);
                    }
                } else {
                    Toast.makeText(activity, "인증번호를 입력해주세요.", Toast.LENGTH_SHORT).show();
                }
            }
            "findID" -> {
                // An empty value1 does nothing at all here, with no toast and no script.
                if (this.value1.length > 0) {
                    // foundId is captured by onComplete and set in the success listener before
                    // onComplete runs, so the success script sees the looked-up value.
                    var foundId: String? = null
                    val onComplete: (Boolean) -> Unit = { success ->
                        val script: String? = if (success) {
                            null
                        } else {
                            "findPwCallback('해당번호로 가입된 아이디가 없습니다..')"
                        }
                        script?.let {  activity.runScriptOnUiThread(it) }
                        if (success) {activity.runScriptOnUiThread("gFindIDSuccess('" + escapeForJs(foundId) + "')")}
                    }
                    val reference = FirebaseDatabase.getInstance().reference
                    val number = this.value1.replace("+","").replace(" ","")
                    Log.d("** 디버그 **", "번호:" + number );
                    reference.child("users").orderByKey().equalTo(number)
                        .get().addOnSuccessListener { snapshot ->
                            if (snapshot.exists()) {
                                // first() cannot throw because exists() was true; a record without
                                // a UserId leaves foundId null.
                                foundId = snapshot.children.first().child("UserId").value as String?
                                onComplete(true)
                            } else {
                                onComplete(false)
                            }
                        }.addOnFailureListener { onComplete(false) }
                }
            }
            "sendVeriCode" -> {
                // value2 must also be non-empty even though only value1 is used. The country code
                // is prepended, so value1 is given without it: "1012345678" becomes
                // "+821012345678".
                if (this.value1.length > 0 && this.value2.length > 0) {
                    var number = "+82"+this.value1;
                    val onError: (String) -> Unit = {
                        activity.runScriptOnUiThread("gfindIDCallback('전송실패')")
                    }
                    val onCodeSent: () -> Unit = {
                        activity.runScriptOnUiThread("gfindIDCallback('전송성공')")
                    }

                    // The two lambdas passed here are what report the send outcome to the page
                    // through gfindIDCallback.
                    val callbacks = PhoneVerificationCallbacks(activity, onError, onCodeSent)
                    var auth = FirebaseAuth.getInstance();
                    // The 60-second timeout limits how long Firebase waits for automatic SMS code
                    // retrieval for this number.
                    var phoneAuthOptions = PhoneAuthOptions.newBuilder(auth)
                        .setPhoneNumber(number)
                        .setTimeout(60L, TimeUnit.SECONDS)
                        .setCallbacks(callbacks)
                        .setActivity(activity)
                        .build()
                    PhoneAuthProvider.verifyPhoneNumber(phoneAuthOptions);
                } else {
                    Toast.makeText(activity, "전화번호를 입력해주세요.", Toast.LENGTH_SHORT).show();
                }
            }
            "reward" -> {
                // The login-count text built by the activity is escaped and passed as the single
                // string argument of gRewardListResult.
                var currentData = activity.buildLoginCountText(activity)
                Log.d("MonthlyLogins", "Reward menu - current data: $currentData")
                val script = "gRewardListResult('${escapeForJs(currentData)}')"
                activity.runScriptOnUiThread(script)
            }
            "share" -> {
                if (this.value1.length > 0) {
                    try {
                        // A malformed Base64 string throws IllegalArgumentException, which the
                        // catch below turns into a toast.
                        var imageData = Base64.decode(this.value1, Base64.DEFAULT)
                        // 임시 파일로 저장
                        val tempFile = File(activity.cacheDir, "share_image.png")
                        // Every share uses the same cache file name, so each share overwrites the
                        // previous image.
                        tempFile.writeBytes(imageData)
                        // 공유 인텐트 생성
                        val uri = FileProvider.getUriForFile(
                            activity,
                            "${activity.applicationContext.packageName}.provider",
                            tempFile
                        )
                        // The content URI comes from the FileProvider authority built from the
                        // package name. The read-grant flag lets the app the user picks open it
                        // without storage permission.
                        val shareIntent = Intent().apply {
                            action = Intent.ACTION_SEND
                            type = "image/png"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        activity.startActivity(Intent.createChooser(shareIntent, "이미지 공유하기"))
                    } catch (e: Exception) {
                        Toast.makeText(activity, "이미지 공유에 실패했습니다", Toast.LENGTH_SHORT).show()
                        Log.e("Share", "Error sharing image", e)
                    }
                }
            }
            "typing_started" -> {
                // Only touches micUtils; fails if it has not been initialized yet
                activity.micUtils
            }
            "enter_pressed" -> {
                // Only touches micUtils; fails if it has not been initialized yet
                activity.micUtils
            }
            "audio" -> {
                // Only the exact strings "on" and "off" act, and other values are ignored. Turning
                // the mic on sets hasPermission before starting the recognizer, then updates the
                // page.
                if (value1 == "on") {
                    activity.micUtils.hasPermission = true
                    activity.micUtils.startRecognizer()
                    val script = "gSetMicStatus('on');"
                    activity.runScriptOnUiThread(script)
                } else if (value1 == "off") {
                    activity.micUtils.stopListening()
                    val script = "gSetMicStatus('off');"
                    activity.runScriptOnUiThread(script)
                }
            }
            "logout" -> { activity.applyMicStatus(Screen.LOGIN); }
            "alert" -> {
                if (this.value1.length > 0)
                {Toast.makeText(activity, this.value1, Toast.LENGTH_SHORT).show()}
            }
            "copy" -> {
                if (this.value1.length > 0) {
                    val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("text", this.value1))
                    // The toast appears only up to Android 12L, because from Android 13 the system
                    // shows its own confirmation when the clipboard changes.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                        Toast.makeText(activity, "클립보드에 복사되었습니다", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            "HelpList" -> {
                    // Whatever query AppSession.queryProvider builds is ordered newest first by
                    // createdAt.
                    val postQuery = AppSession.queryProvider.build()
                    val query = postQuery.orderBy("createdAt", Query.Direction.DESCENDING)
                    query.get().addOnSuccessListener { snapshot ->
                        val posts = snapshot.documents.map {
                            // A missing title or content becomes an empty string, while createdAt
                            // and authorName stay nullable.
                            Post(it.id, it.getString("title") ?: "", it.getString("content") ?: "", it.getTimestamp("createdAt"), it.getString("authorName"))
                        }
                        // Code 1 marks this as the post list, unlike the login profile result sent
                        // with code 0.
                        HelpListCallback(activity, 1).invoke(true, null, posts)
                    }.addOnFailureListener { e ->
                        HelpListCallback(activity, 1).invoke(false, e.message, null)
                    }
            }
            "Profile" -> {
                if (this.value1 == "image") {
                    // Both profile keys share the preferences file kzn, and apply writes to disk
                    // asynchronously. An unrecognized value1 saves nothing.
                    var pref = activity.getSharedPreferences("kzn", Context.MODE_PRIVATE);
                    var editor = pref.edit();
                    editor.putString("Profile_Image", this.value2);
                    editor.apply();
                    Log.d("** 디버그 **", "프로필 이미지 변경: " + value2)

                } else if (this.value1 == "name") {
                    var pref = activity.getSharedPreferences("kzn", Context.MODE_PRIVATE);
                    var editor = pref.edit();
                    editor.putString("Profile_Name", this.value2);
                    editor.apply();
                    Log.d("** 디버그 **", "프로필 이름 변경: " + value2)
                }
                // Runs after either save and also when value1 matched neither key.
                activity.postHelpPosts();
            }
            "test_add_help" -> {
                activity.postHelpPosts();
            }
        }
    }
}
