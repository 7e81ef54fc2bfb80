/*
 * The application type that owns the React Native host; each app's MainApplication provides the
 * host and its packages.
 */
package base

import android.app.Application
import com.facebook.react.ReactApplication

abstract class BaseApplication : Application(), ReactApplication
