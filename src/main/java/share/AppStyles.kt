/*
 * Themes of the boot splash and the agreement dialog.
 */
package share

import com.velvira.mindos.R

object AppStyles {
    val bootTheme = R.style.BootTheme
    val agreementDialogTheme = R.style.AgreementDialogTheme
}
