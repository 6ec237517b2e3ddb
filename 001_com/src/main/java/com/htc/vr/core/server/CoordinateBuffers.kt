/*
 * Pairs a unit's vertex position buffer with its texture coordinate buffer.
 */
package com.htc.vr.core.server

import java.nio.FloatBuffer

internal data class CoordinateBuffers(val position: FloatBuffer, val texture: FloatBuffer)
