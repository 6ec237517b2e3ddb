/*
 * Wraps GLES20 calls so that GL failures become RuntimeExceptions. Object creation that returns 0
 * throws at once, and most other calls are followed by checkError, which reads glGetError.
 * loadProgram uses createProgram, loadShader and getProgram to compile and link a vertex and
 * fragment shader pair. createDirectBuffer packs floats into a native-order direct buffer for use
 * as vertex data. These calls need a GL context current on the calling thread.
 */
package com.htc.vr.core

import android.graphics.RectF
import android.opengl.GLES20
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

object GLHelper {
    fun createProgram(): Int {
        var program = GLES20.glCreateProgram();
        if (program == 0) {
            throw RuntimeException("glCreateProgram failed");
        }

        return program;
    }

    /**
     * Queries one integer program parameter through a one-element array; loadProgram uses it for
     * GL_LINK_STATUS.
     */
    fun getProgram(program: Int, param: Int): Int {
        var value = intArrayOf(0);
        GLES20.glGetProgramiv(program, param, value, 0);
        checkError();
        return value[0];
    }

    fun createShader(shaderType: Int): Int {
        var shader = GLES20.glCreateShader(shaderType);
        if (shader == 0) {
            throw RuntimeException("glCreateShader failed");
        }
        return shader;
    }

    fun getShader(shader: Int, param: Int): Int {
        var value = intArrayOf(0);
        GLES20.glGetShaderiv(shader, param, value, 0);
        checkError();
        return value[0];
    }

    fun genTexture(): Int {
        var textures = intArrayOf(0);
        GLES20.glGenTextures(textures.size, textures, 0);
        checkError();
        return textures[0];
    }

    fun deleteTexture(textureID: Int) {
        GLES20.glDeleteTextures(1, intArrayOf(textureID), 0);
        checkError();
    }

    /**
     * Compile errors do not show up in glGetError. GL_COMPILE_STATUS of 0 is the only sign, so it
     * is checked explicitly.
     */
    fun loadShader(shaderType: Int, source: String): Int {
        val shader = this.createShader(shaderType);
        GLES20.glShaderSource(shader, source);
        checkError();
        GLES20.glCompileShader(shader);
        checkError();
        if (this.getShader(shader, GLES20.GL_COMPILE_STATUS) == 0) {
            throw RuntimeException("failed to compile shader");
        }
        return shader;
    }

    /**
     * Both shaders are compiled before anything is attached. A failure in either throws before
     * linking.
     */
    fun loadProgram(vertexShaderSource: String, fragmentShaderSource: String): Int {
        var program = this.createProgram();
        var vertexShader = this.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
        var fragmentShader = this.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
        GLES20.glAttachShader(program, vertexShader);
        checkError();
        GLES20.glAttachShader(program, fragmentShader);
        checkError();
        GLES20.glLinkProgram(program);
        checkError();
        if (this.getProgram(program, GLES20.GL_LINK_STATUS) == 0) {
            throw RuntimeException("failed to link program");
        }
        // After a successful link the program keeps its executable, so the shaders are detached
        // and deleted and only the program handle needs cleanup.
        GLES20.glDetachShader(program, fragmentShader);
        checkError();
        GLES20.glDetachShader(program, vertexShader);
        checkError();
        GLES20.glDeleteShader(fragmentShader);
        checkError();
        GLES20.glDeleteShader(vertexShader);
        checkError();
        return program;
    }

    /**
     * glGetError returns one flag per call, so only the oldest pending error is reported here. The
     * message shows it as a decimal code.
     */
    fun checkError() {
        var e = GLES20.glGetError();
        if (e != GLES20.GL_NO_ERROR) {
            throw RuntimeException(String.format("GL error: %d", e));
        }
    }

    fun createDirectBuffer(array: FloatArray): FloatBuffer {
        // put advances the position past the data. The reset below makes GL read from the first
        // element.
        var buffer = ByteBuffer.allocateDirect(array.size * 8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(array);
        (buffer as Buffer).position(0);
        return buffer;
    }

    /**
     * Lays out six vertices as two triangles covering the rectangle: (left, top), (left, bottom),
     * (right, top) and then (left, bottom), (right, bottom), (right, top). That is 12 floats, as x
     * and y pairs.
     */
    fun createDirectBuffer(rect: RectF): FloatBuffer {
        val floatArray = floatArrayOf(rect.left, rect.top, rect.left, rect.bottom, rect.right, rect.top,
            rect.left, rect.bottom, rect.right, rect.bottom, rect.right, rect.top);
        return createDirectBuffer(floatArray);
    }
}

// Runs a GL call and throws if it left a GL error behind.
inline fun <T> GLCHK(f:() -> T): T {
    val o = f();
    GLHelper.checkError();
    return o;
}
