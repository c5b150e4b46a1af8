package com.cynerex.steinsgate.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/*
 * Stand-in for MatrixPaletteRenderer, the renderer of the 3D screen effect, which comes from
 * outside this project and is not shipped here. It draws the captured screen (the effect bitmap)
 * as one textured quad that slowly sways about its vertical axis, with OpenGL ES 1.0.
 */
public class MatrixPaletteRenderer implements GLSurfaceView.Renderer {

	private static final float SWAY_DEGREES = 12.0f;
	private static final float SWAY_PERIOD_MS = 4000.0f;

	private static final float[] VERTICES = { -1, -1, 0, 1, -1, 0, -1, 1, 0, 1, 1, 0 };
	private static final float[] TEXCOORDS = { 0, 1, 1, 1, 0, 0, 1, 0 };

	private final FloatBuffer m_vertices = floatBuffer(VERTICES);
	private final FloatBuffer m_texCoords = floatBuffer(TEXCOORDS);
	private final int[] m_textures = new int[1];
	// the effect bitmap, uploaded by the GL thread when m_bDirty
	private Bitmap m_bitmap;
	private boolean m_bDirty;
	private float m_fAspect = 1.0f;

	public MatrixPaletteRenderer(Context context, Bitmap bitmap) {
		setEffectBitmap(bitmap);
	}

	/** Takes a copy, so the caller may release its bitmap. */
	public synchronized void setEffectBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			m_bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
			m_bDirty = true;
		}
	}

	/** The captured screen it draws, for a host that stacks the surfaces itself. */
	public synchronized Bitmap getEffectBitmap() {
		return m_bitmap;
	}

	private static FloatBuffer floatBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values);
		buffer.position(0);
		return buffer;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glClearColor(0, 0, 0, 0);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glGenTextures(1, m_textures, 0);
		// a new surface has a new texture to fill
		synchronized (this) {
			m_bDirty = true;
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		m_fAspect = (height > 0) ? (float) width / height : 1.0f;
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glFrustumf(-m_fAspect, m_fAspect, -1, 1, 3, 7);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		Bitmap bitmap;
		synchronized (this) {
			bitmap = m_bitmap;
			if (m_bDirty && bitmap != null) {
				gl.glBindTexture(GL10.GL_TEXTURE_2D, m_textures[0]);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
				m_bDirty = false;
			}
		}

		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		if (bitmap == null) {
			return;
		}
		float phase = (SystemClock.uptimeMillis() % (long) SWAY_PERIOD_MS) / SWAY_PERIOD_MS;
		gl.glLoadIdentity();
		gl.glTranslatef(0, 0, -3);
		gl.glRotatef(SWAY_DEGREES * (float) Math.sin(phase * 2 * Math.PI), 0, 1, 0);
		gl.glScalef(m_fAspect, 1, 1);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, m_textures[0]);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, m_vertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, m_texCoords);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
