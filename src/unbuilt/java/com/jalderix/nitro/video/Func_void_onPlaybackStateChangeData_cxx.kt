/*
 * Lets Kotlin call a native listener through Func_void_onPlaybackStateChangeData: invoke passes
 * each onPlaybackStateChangeData to invoke_cxx, which acts on the native peer referenced by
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
internal class Func_void_onPlaybackStateChangeData_cxx
@DoNotStrip
@Keep
private constructor(
    @DoNotStrip
    @Keep
    private val mHybridData: HybridData
) : Func_void_onPlaybackStateChangeData {
    @Keep
    @DoNotStrip
    override fun invoke(data: onPlaybackStateChangeData) = invoke_cxx(data)

    // Marked FastNative for a cheaper JNI transition, so the native body should avoid blocking
    // work.
    @FastNative
    private external fun invoke_cxx(data: onPlaybackStateChangeData)
}
