/*
 * Entry screen shown before MainActivity. On API 31+ the system splash stays visible until a
 * callback, posted with a 300 ms delay, clears keepSplashOnScreen. That callback shows the
 * agreement dialog if the stored flag is unset, or opens MainActivity otherwise. navigatedToMain
 * marks that the activity is leaving; every exit path sets it (entering main, opening a link,
 * declining, a duplicate launcher start), and later steps check it so that at most one navigation
 * happens. Agreeing persists the flag, so later launches go straight to MainActivity.
 */
package com.velvira.mindos

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import share.AppStrings
import share.AppStyles
import app.share.NotificationIds
import app.share.NotificationLayouts
import app.share.StartupTracer
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class SplashActivity : AppCompatActivity() {
    /**
     * Loaded in onCreate from the "show_agreement" preferences key "showed"; true once the user
     * has agreed.
     */
    private val agreedFlag = AtomicBoolean(false)
    /**
     * Set by every exit path. navigateToMain claims it with compareAndSet, so only the first
     * caller starts MainActivity.
     */
    private val navigatedToMain = AtomicBoolean(false)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Read by the splash keep-on-screen condition and cleared only in onDelayElapsed, so the
     * system splash lasts at least until the delayed callback runs.
     */
    private val keepSplashOnScreen = AtomicBoolean(true)

    override fun onCreate(savedInstanceState: Bundle?) {
        StartupTracer.logElapsed("SplashActivity.onCreate begin")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // installSplashScreen has to be called before super.onCreate for the splash theme to
            // take effect.
            val splashScreen = installSplashScreen()
            splashScreen.setKeepOnScreenCondition {
                keepSplashOnScreen.get()
            }
        }

        super.onCreate(savedInstanceState)
        // A launcher MAIN intent that does not start a new task root means the app already has a
        // task, so this duplicate splash finishes immediately instead of stacking a second
        // MainActivity.
        if (!this.isTaskRoot) {
            val intent = this.getIntent()
            if (intent != null) {
                val action = intent.action
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN == action) {
                    this.navigatedToMain.set(true)
                    this.finish()
                    return
                }
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // On API 31+ the system splash is drawn instead, so this layout is set only on older
            // versions.
            this.setContentView(NotificationLayouts.splashScreen)
        }

        val preferences = this.getSharedPreferences("show_agreement", MODE_PRIVATE)
        this.agreedFlag.set(preferences.getBoolean("showed", false))
        // 300ms 后决定显示协议弹窗或进入主界面
        this.handler.postDelayed({
            onDelayElapsed(this)
        }, 300)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the pending delayed callback so it never runs against a destroyed activity.
        handler.removeCallbacksAndMessages(null)
    }

    private fun navigateToMain() {
        if (!navigatedToMain.compareAndSet(false, true)) {
            return
        }

        StartupTracer.logElapsed("SplashActivity.navigateToMain")

        val mainActivityIntent = Intent(this, MainActivity::class.java)
        // Forwards any data URI from the launch intent, such as a deep link, to MainActivity.
        mainActivityIntent.data = this.getIntent()?.data
        startActivity(mainActivityIntent)

        // Finishing removes the splash from the back stack.
        finish()
    }

    private fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

        // The link opens only when some activity can handle it. The splash then finishes and is
        // marked as leaving, so the pending callback will not navigate; without a handler, only a
        // toast is shown.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
            navigatedToMain.set(true)
            finish()
        } else {
            Toast.makeText(this, getString(AppStrings.noBrowserFound), Toast.LENGTH_SHORT).show()
        }
    }

    private fun showAgreementDialog() {
        // Another exit path already ran, so no dialog is shown.
        if (navigatedToMain.get()) {
            return
        }
        StartupTracer.logElapsed("SplashActivity.showDialog")
        if (!agreedFlag.get() && "yyb" == "yyb") {
            val dialogView = layoutInflater.inflate(NotificationLayouts.agreementDialog, null)
            val dialogBuilder = AlertDialog.Builder(this, AppStyles.agreementDialogTheme)
                .setView(dialogView)
                .setCancelable(false)

            val alertDialog = dialogBuilder.create()
            val messageTextView = dialogView.findViewById<TextView>(NotificationIds.agreementMessage)
            val agreeButton = dialogView.findViewById<Button>(NotificationIds.agreeButton)
            val declineButton = dialogView.findViewById<TextView>(NotificationIds.declineButton)
            // Only a "zh" language gives the Chinese text; every other locale gets English.
            val isChinese = Locale.getDefault().language == "zh"
            val agreementLabel = if (isChinese) "《用户协议》" else "User Agreement"
            val privacyLabel = if (isChinese) "《隐私政策》" else "Privacy Policy"
            val fullMessage = if (isChinese) {
                "欢迎使用本应用！我们非常重视您的个人信息保护。请您阅读并同意${agreementLabel}和${privacyLabel}以继续使用。"
            } else {
                "Welcome! We care about your privacy. Please read and agree to the " +
                    "$agreementLabel and $privacyLabel to continue."
            }

            val spannableString = SpannableString(fullMessage)
            // Both labels are inserted into fullMessage by the template, so both indices are
            // found. In English, "User Agreement" spans 66 to 80 and "Privacy Policy" spans 85 to
            // 99.
            val agreementStart = fullMessage.indexOf(agreementLabel)
            val privacyStart = fullMessage.indexOf(privacyLabel)

            // Exclusive-exclusive spans do not grow when text is inserted at their edges; this
            // text never changes anyway.
            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    openUrl("https://docs.app.example/compliance/terms-of-service")
                }
            }, agreementStart, agreementStart + agreementLabel.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            spannableString.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    openUrl("https://docs.app.example/compliance/privacy-policy")
                }
            }, privacyStart, privacyStart + privacyLabel.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            messageTextView.text = spannableString
            // LinkMovementMethod is what routes taps on the TextView to the ClickableSpans.
            messageTextView.movementMethod = LinkMovementMethod.getInstance()

            agreeButton.setOnClickListener {
                saveAgreementAndProceed(alertDialog)
            }

            declineButton.setOnClickListener {
                declineAgreement(alertDialog)
            }

            alertDialog.show()
        } else {
            navigateToMain()
        }
    }

    private fun saveAgreementAndProceed(alertDialog: AlertDialog) {
        val preferences = getSharedPreferences("show_agreement", MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putBoolean("showed", true)
        // apply writes asynchronously; the in-memory preferences already hold the new value, and
        // navigation does not wait for the disk write.
        editor.apply()
        alertDialog.dismiss()
        navigateToMain()
    }

    private fun declineAgreement(alertDialog: AlertDialog) {
        alertDialog.dismiss()
        // Marks the activity as leaving so the delayed callback cannot still navigate, then
        // finishes without opening MainActivity.
        navigatedToMain.set(true)
        finish()
    }


    companion object {
        private fun onDelayElapsed(splashActivity: SplashActivity) {
            // The splash condition is released first, so the splash goes away whether the dialog
            // or MainActivity follows.
            splashActivity.keepSplashOnScreen.set(false)
            StartupTracer.logElapsed("SplashActivity delayed branch fired")
            // An exit path already ran before the delay elapsed, so nothing more happens.
            if (splashActivity.navigatedToMain.get()) {
                return
            }
            if (!splashActivity.agreedFlag.get() && "yyb" == "yyb") {
                splashActivity.showAgreementDialog()
            } else {
                splashActivity.navigateToMain()
            }
        }
    }
}
