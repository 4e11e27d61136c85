/*
 * GLSurfaceView renderer that owns one Skin. onSurfaceCreated builds the mesh for a 640x480 image
 * at half scale, sets depth testing, and then notifies mHandler. onSurfaceChanged sets an
 * orthographic projection. onDrawFrame rebuilds the model-view rotation from the public angle
 * fields each frame and draws the skin. setHandler must be called before the surface is created,
 * because onSurfaceCreated uses mHandler without a null check.
 */
package com.calvilix;

import android.opengl.GLSurfaceView;
import android.os.Handler;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 3D 피부 Renderer Class
 */
class SkinRenderer implements GLSurfaceView.Renderer {

	Handler mHandler = null;
	public Skin mSkin;	
	public float mAngleX;
	public float mAngleY;
	public float mAngleZ;
	
	public SkinRenderer(String strSkinImage, boolean bKeratinMode) {
		
		mSkin = new Skin(strSkinImage, bKeratinMode);
	}
	
	public void setHandler(Handler handler) {
		mHandler = handler;
	}
	
	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_DEPTH_BUFFER_BIT | GL10.GL_COLOR_BUFFER_BIT);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		// A fixed tilt of -35 degrees about x and -39 degrees about z gives the starting view;
		// mAngleX and mAngleZ add to it.
		gl.glRotatef(-35+mAngleX, 1f, 0f, 0f);
		gl.glRotatef(0, 0f, 1f, 0f);
		gl.glRotatef(-39+mAngleZ, 0f, 0f, 1f);
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		
		mSkin.draw(gl);    
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		float ratio = (float) width / height;
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		int size = 360;
		// The x range is ±360 and y is scaled by the aspect ratio; for example, 800x480 gives
		// ratio 1.667 and y ±216. The depth of ±720 covers the mesh heights.
		gl.glOrthof(-size, size, -size / ratio, size / ratio, -size * 2, size * 2);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		
		mSkin.setData(gl, 640, 480, 2);
		
		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);		
		gl.glClearColor(0f, 0f, 0f, 0.8f);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		
		// Sends MSG_COMPLETE once the mesh is bound.
		mHandler.sendEmptyMessage(1);
	}
}
