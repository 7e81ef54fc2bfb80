/*
 * Lets Kotlin code call a native callback through the Func_void_TimedMetadata interface, with each
 * invoke handing its TimedMetadata argument to a JNI method tied to the native peer in
 * mHybridData.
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
internal class Func_void_TimedMetadata_cxx
/**
 * The constructor is private and nothing here creates instances, so they come only from native
 * code through JNI.
 */
@DoNotStrip
@Keep
private constructor(
    @DoNotStrip
    @Keep
    private val mHybridData: HybridData
) : Func_void_TimedMetadata {
    @Keep
    @DoNotStrip
    override fun invoke(data: TimedMetadata) = invoke_cxx(data)

    @FastNative
    private external fun invoke_cxx(data: TimedMetadata)
}
