/*
 * Wraps a native callback as a Func_void_onProgressData; invoke forwards each onProgressData to
 * invoke_cxx on the native peer kept in mHybridData.
 */
package com.jalderix.nitro.video

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import dalvik.annotation.optimization.FastNative

@DoNotStrip
@Keep
@Suppress(
    "KotlinJniMissingFunction", "unused",
    "RedundantSuppression", "REDUNDANT_VISIBILITY_MODIFIER",
    "UNUSED_PARAMETER", "FunctionName", "LocalVariableName",
    "RemoveRedundantBackticks"
)
internal class Func_void_onProgressData_cxx
@DoNotStrip
@Keep
private constructor(
    @DoNotStrip
    @Keep
    private val mHybridData: HybridData
) : Func_void_onProgressData {
    // The Kotlin side only hands off the reference, and the native side does all the work with it.
    @Keep
    @DoNotStrip
    override fun invoke(data: onProgressData) = invoke_cxx(data)

    @FastNative
    private external fun invoke_cxx(data: onProgressData)
}
