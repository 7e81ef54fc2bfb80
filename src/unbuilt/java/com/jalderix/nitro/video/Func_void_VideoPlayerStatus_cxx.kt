/*
 * Exposes a native callback as a Func_void_VideoPlayerStatus: invoke sends each VideoPlayerStatus
 * through invoke_cxx to the native peer that mHybridData holds.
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
internal class Func_void_VideoPlayerStatus_cxx
@DoNotStrip
@Keep
private constructor(
    @DoNotStrip
    @Keep
    private val mHybridData: HybridData
) : Func_void_VideoPlayerStatus {
    @Keep
    @DoNotStrip
    override fun invoke(status: VideoPlayerStatus) = invoke_cxx(status)

    // FastNative trims the cost of the JNI call, so the native side is expected not to block.
    @FastNative
    private external fun invoke_cxx(status: VideoPlayerStatus)
}
