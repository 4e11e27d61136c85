/*
 * OpenGL view that draws a SkinRenderer scene and turns it as the user drags. init must be called
 * before the view is shown, since it creates and installs the renderer.
 */
package com.calvilix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

@SuppressLint("Instantiatable")
class TouchSurfaceView extends GLSurfaceView
{
	
	public TouchSurfaceView (Context _pContext, AttributeSet attrs)
	{
		super(_pContext, attrs);
	}

	public TouchSurfaceView (Context _pContext)
	{
		super(_pContext);
	}
	
	private SkinRenderer mRenderer;
	
	public void	init (Handler hanlder, String strSkinImage, boolean bKeratinMode)
	{
		mRenderer = new SkinRenderer (strSkinImage, bKeratinMode);
		
		// GLSurfaceView needs the config chooser set before setRenderer. This asks for 8-bit RGBA,
		// a 16-bit depth buffer and no stencil.
		setEGLConfigChooser (8, 8, 8, 8, 16, 0);
		setRenderer (mRenderer);
		// Frames are drawn only on requestRender, which the touch handler calls.
		setRenderMode (GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		getHolder().setFormat (PixelFormat.TRANSLUCENT);
		
		mRenderer.setHandler (hanlder);
	}

	@Override public boolean onTouchEvent (MotionEvent e)
	{
		float x = e.getX();
		float y = e.getY();

		switch (e.getAction())
		{
		case MotionEvent.ACTION_MOVE :
		{
			// A 30-pixel drag to the left gives dx = 30 and lowers mAngleZ by 10. The previous
			// point is updated on every event, so the first move is measured from the touch-down
			// point.
			float dx = mPreviousX - x;
			float dy = mPreviousY - y;

			mRenderer.mAngleX -= dy / 3.0f;
			mRenderer.mAngleZ -= dx / 3.0f;

			requestRender();
		}
		break;
		}

		mPreviousX = x;
		mPreviousY = y;
		return true;
	}
	
	private float mPreviousX;
	private float mPreviousY;
}
