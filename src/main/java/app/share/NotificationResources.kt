/*
 * Drawables of the notifications and of shared content: the small notification icon and the app
 * logo.
 */
package app.share

import com.velvira.mindos.R

object NotificationResources {
    val smallIcon = R.drawable.ic_notification
    val appLogo = R.drawable.app_logo
}
