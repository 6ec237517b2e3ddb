@file:JvmName("GLHelperKt")

package com.htc.vr.core

// Runs a GL call and throws if it left a GL error behind.
inline fun <T> GLCHK(f:() -> T): T {
    val o = f();
    // Also catches errors left over from earlier unchecked calls.
    GLHelper.checkError();
    return o;
}
