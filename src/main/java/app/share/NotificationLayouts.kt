/*
 * Layouts of the splash screen, the agreement dialog and the timer notification.
 */
package app.share

import com.velvira.mindos.R

object NotificationLayouts {
    val splashScreen = R.layout.splash_screen
    val agreementDialog = R.layout.agreement_dialog
    val timerNotification = R.layout.timer_notification
}
