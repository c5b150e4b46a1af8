package com.cynerex.steinsgate.opengl;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/*
 * Stand-in for DDOpenglView, the view of the 3D screen effect, which comes from outside this
 * project and is not shipped here. A plain GLSurfaceView, drawn over the game with a translucent
 * surface, that keeps its renderer for getRenderer().
 */
public class DDOpenglView extends GLSurfaceView {

	private Renderer m_renderer;

	public DDOpenglView(Context context) {
		super(context);
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setZOrderMediaOverlay(true);
	}

	@Override
	public void setRenderer(Renderer renderer) {
		m_renderer = renderer;
		super.setRenderer(renderer);
	}

	public Renderer getRenderer() {
		return m_renderer;
	}
}
