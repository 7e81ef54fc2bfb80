/*
 * Presents a native callback as a Func_void_onLoadStartData; each invoke hands its onLoadStartData
 * to invoke_cxx, bound to the native object held by mHybridData.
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
internal class Func_void_onLoadStartData_cxx
/**
 * Private, with no factory here, so only native code builds these wrappers.
 */
@DoNotStrip
@Keep
private constructor(
    @DoNotStrip
    @Keep
    private val mHybridData: HybridData
) : Func_void_onLoadStartData {
    @Keep
    @DoNotStrip
    override fun invoke(data: onLoadStartData) = invoke_cxx(data)

    @FastNative
    private external fun invoke_cxx(data: onLoadStartData)
}
