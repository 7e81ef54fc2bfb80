/*
 * String resources that native screens show.
 */
package share

import com.velvira.mindos.R

object AppStrings {
    val noBrowserFound = R.string.no_browser_found
}
