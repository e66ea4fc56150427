/*
 * Wraps a GLES 2.0 program that draws a texture on a quad. init(Context) reads the subclass's
 * shader asset and replaces the copy shader; init() then compiles and links on the GL thread, so
 * the asset must be read first. setSize and each draw call set the uniforms, and release deletes
 * the program. If the asset is missing or unreadable, the copy shader stays and frames are drawn
 * unchanged.
 */
package com.dalrorio.render;

import android.content.Context;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;

/**
 * Draws the frame's texture on the quad through a shader program: as it is here, through the
 * fragment shader of a filter in the subclasses. A filter's shader is the asset
 * shaders/&lt;name&gt;.frag, read by init(Context); it sees the frame as inputTexture at
 * textureCoordinate, and may use time (seconds) and size (pixels).
 */
public class RenderPipeline {
    /**
     * Positions pass through unchanged, so the vertices must already be in clip space.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 position;\n"
            + "attribute vec2 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "  gl_Position = position;\n"
            + "  textureCoordinate = inputTextureCoordinate;\n"
            + "}\n";
    private static final String COPY_SHADER =
            "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(inputTexture, textureCoordinate);\n"
            + "}\n";

    /**
     * Replaced only by a successful asset read in init(Context).
     */
    private String fragmentShader = COPY_SHADER;
    private int program;
    private int width;
    private int height;
    /**
     * The time uniform counts seconds from the pipeline's creation.
     */
    private final long start = SystemClock.uptimeMillis();

    /** The filter's shader asset, or null for the plain copy. */
    protected String getShaderName() {
        return null;
    }

    /** Reads the filter's shader; call it before the pipeline is set. */
    public void init(Context context) {
        String name = getShaderName();
        if (name == null) {
            return;
        }
        try (InputStream in = context.getAssets().open("shaders/" + name + ".frag")) {
            ByteArrayOutputStream source = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                source.write(buffer, 0, n);
            }
            // Shader assets are read as UTF-8.
            fragmentShader = source.toString("UTF-8");
        } catch (IOException e) {
            Log.e("RenderPipeline", "no shader " + name + ": " + e.getMessage());
        }
    }

    /** Builds the program; GL thread. */
    public void init() {
        // Uses whatever fragmentShader holds at this moment, so a later init(Context) has no
        // effect until init() runs again.
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public void release() {
        GLES20.glDeleteProgram(program);
        // GL ignores glDeleteProgram(0), so a second release does nothing.
        program = 0;
    }

    public int getProgram() {
        return program;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void draw(int texture, FloatBuffer vertices, FloatBuffer texCoords) {
        // -1 is the value TextureUploader takes as no texture yet, so nothing is drawn before the
        // first upload.
        if (texture == -1) {
            return;
        }
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "position");
        int coordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        vertices.position(0);
        // Two tightly packed floats per vertex; position is reset so the whole buffer is read from
        // the start.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(position);
        texCoords.position(0);
        GLES20.glVertexAttribPointer(coordinate, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glEnableVertexAttribArray(coordinate);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // The sampler reads texture unit 0, which the texture was bound to just above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "inputTexture"), 0);
        // A uniform the shader does not declare has location -1, and GL ignores the set. Example:
        // 2500 ms after creation gives time 2.5.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "time"),
                (SystemClock.uptimeMillis() - start) / 1000f);
        // Stays 0, 0 until setSize is called.
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "size"), width, height);
        // Four vertices as a triangle strip make the quad, in the corner order of TextureCoords.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disabled again so these arrays stay off for later draws.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coordinate);
    }
}
