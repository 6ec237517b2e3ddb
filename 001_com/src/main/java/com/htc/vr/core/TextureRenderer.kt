/*
 * Compiles a pass-through shader pair once, then draws a texture into a quad given as two
 * triangles, leaving GL attribute and binding state as it found it. initialize must run before
 * render, because render uses the program and locations that initialize caches. terminate deletes
 * the program and zeroes the handle. The fragment shader samples with samplerExternalOES, so the
 * texture bound through mTarget is read as an external image.
 */
package com.htc.vr.core

import android.opengl.GLES20
import java.nio.FloatBuffer

/**
 * Draws an external (OES) texture bound to target as the two triangles of
 * GLHelper.createDirectBuffer(RectF): 6 vertices of 2 floats each, for positions and texture
 * coordinates alike. Every method needs a GL context current on the calling thread.
 */
class TextureRenderer(private val mTarget: Int) {
    companion object {
        private const val VERTEX_SHADER = """
            attribute vec4 aPosition;
            attribute vec2 aTextureCoord;
            varying vec2 vTextureCoord;
            void main() {
                gl_Position = aPosition;
                vTextureCoord = aTextureCoord;
            }
            """

        // The extension directive must come before any other statement of the shader.
        private const val FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vTextureCoord;
            uniform samplerExternalOES uTexture;
            void main() {
                gl_FragColor = texture2D(uTexture, vTextureCoord);
            }
            """
    }

    private var mProgram = 0
    private var mPositionLocation = 0
    private var mTextureCoordLocation = 0
    private var mTextureLocation = 0

    fun initialize() {
        mProgram = GLHelper.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER)
        mPositionLocation = GLCHK { GLES20.glGetAttribLocation(mProgram, "aPosition") }
        mTextureCoordLocation = GLCHK { GLES20.glGetAttribLocation(mProgram, "aTextureCoord") }
        mTextureLocation = GLCHK { GLES20.glGetUniformLocation(mProgram, "uTexture") }
    }

    fun terminate() {
        GLCHK { GLES20.glDeleteProgram(mProgram) }
        mProgram = 0
    }

    /**
     * Binds textureId on unit 0 and points uTexture at unit 0; the two must match. Both buffers
     * are read from their current position as tightly packed pairs (stride 0). glDrawArrays takes
     * 6 vertices, so each buffer needs at least 12 floats left.
     */
    fun render(textureId: Int, position: FloatBuffer, texture: FloatBuffer) {
        GLCHK { GLES20.glUseProgram(mProgram) }
        GLCHK { GLES20.glActiveTexture(GLES20.GL_TEXTURE0) }
        GLCHK { GLES20.glBindTexture(mTarget, textureId) }
        GLCHK { GLES20.glUniform1i(mTextureLocation, 0) }
        GLCHK { GLES20.glVertexAttribPointer(mPositionLocation, 2, GLES20.GL_FLOAT, false, 0, position) }
        GLCHK { GLES20.glEnableVertexAttribArray(mPositionLocation) }
        GLCHK { GLES20.glVertexAttribPointer(mTextureCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texture) }
        GLCHK { GLES20.glEnableVertexAttribArray(mTextureCoordLocation) }
        GLCHK { GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6) }
        // Disabling the arrays and unbinding the texture afterwards keeps later users of the same
        // GL context from seeing this draw's client buffers or texture.
        GLCHK { GLES20.glDisableVertexAttribArray(mTextureCoordLocation) }
        GLCHK { GLES20.glDisableVertexAttribArray(mPositionLocation) }
        GLCHK { GLES20.glBindTexture(mTarget, 0) }
    }
}
