/*
 * Lets Kotlin call a native callback that takes a string array through
 * Func_void_std__vector_std__string_; invoke passes the Array<String> to invoke_cxx on the native
 * peer in mHybridData.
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
internal class Func_void_std__vector_std__string__cxx
@DoNotStrip
@Keep
private constructor(
    @DoNotStrip
    @Keep
    private val mHybridData: HybridData
) : Func_void_std__vector_std__string_ {
    @Keep
    @DoNotStrip
    override fun invoke(data: Array<String>) = invoke_cxx(data)

    // FastNative lowers JNI call overhead; an empty array is passed through like any other.
    @FastNative
    private external fun invoke_cxx(data: Array<String>)
}
