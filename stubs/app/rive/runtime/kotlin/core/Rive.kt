/* Stand-in for the Rive runtime (a renderer): its native library is not here, so MainApplication's loadLibrary fails first. */
package app.rive.runtime.kotlin.core

object Rive {
  fun initializeCppEnvironment() {}
}
