/*
 * Exposes a native callback through Func_void_onVolumeChangeData; invoke routes each
 * onVolumeChangeData to invoke_cxx, which uses the native peer in mHybridData.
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
internal class Func_void_onVolumeChangeData_cxx
/**
 * The private constructor leaves JNI as the only way to create instances.
 */
@DoNotStrip
@Keep
private constructor(
    @DoNotStrip
    @Keep
    private val mHybridData: HybridData
) : Func_void_onVolumeChangeData {
    @Keep
    @DoNotStrip
    override fun invoke(data: onVolumeChangeData) = invoke_cxx(data)

    @FastNative
    private external fun invoke_cxx(data: onVolumeChangeData)
}
