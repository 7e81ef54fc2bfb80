/*
 * Turns a native callback into a Func_void_onLoadData: invoke forwards the onLoadData object to
 * invoke_cxx, which runs against the native peer in mHybridData.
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
internal class Func_void_onLoadData_cxx
@DoNotStrip
@Keep
private constructor(
    @DoNotStrip
    @Keep
    private val mHybridData: HybridData
) : Func_void_onLoadData {
    // Nothing is done on the Kotlin side beyond the hand-off, so the argument reaches native code
    // exactly as passed.
    @Keep
    @DoNotStrip
    override fun invoke(data: onLoadData) = invoke_cxx(data)

    @FastNative
    private external fun invoke_cxx(data: onLoadData)
}
