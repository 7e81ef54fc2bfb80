/*
 * View ids of the agreement dialog and the timer notification layouts.
 */
package app.share

import com.velvira.mindos.R

object NotificationIds {
    val agreementMessage = R.id.agreement_message
    val agreeButton = R.id.agree_button
    val declineButton = R.id.decline_button
    val chronometer = R.id.chronometer
    val statusText = R.id.status_text
}
