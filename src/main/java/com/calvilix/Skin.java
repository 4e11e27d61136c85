/*
 * Builds a colored height-mapped surface from a skin JPEG and draws it with OpenGL ES 1.0 client
 * arrays. setData decodes the image and shrinks it with data3d.scaledown into a mWidth by mHeight
 * RGB grid. data3d.make turns that grid into a gray height map. The method then fills one vertex
 * and color array: three white axis lines first, then two vertices per pixel, and binds both
 * arrays as the GL vertex and color pointers. draw only replays those bound pointers, so setData
 * must run first on the same GL context, and mLoad gates draw until it has.
 */
package com.calvilix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * 3D 피부 Class
 */
class Skin {
	
	int mWidth;
	int mHeight;
	/**
	 * Y distance between the two vertices of each pixel pair, which equals one grid row.
	 */
	int inter = 1;
	/**
	 * Six axis vertices of three floats each, stored before the mesh vertices.
	 */
	int line_ver_size = 18;
	/**
	 * Six axis vertices of four RGBA floats each, stored before the mesh colors.
	 */
	int line_clr_size = 24;
	
	boolean mLoad = false;
	String mSkinImage;	
	boolean mKeratinMode;
	
	
	public Skin(String strSkinImage, boolean bKeratinMode) {
		
		mSkinImage = strSkinImage;
		mKeratinMode = bKeratinMode;
	}
	
	public void setData(GL10 gl, int width, int height, int scale_factor) {
		
		byte[] rgb_data = null;
		if (mSkinImage != null)
			rgb_data = jpegProcess.jpegDecode(mSkinImage);
		
		// With the renderer's call (640, 480, 2) the grid is 320 by 240, so size is 76800 pixels.
		mWidth = width / scale_factor;
		mHeight = height / scale_factor;
		
		int size = mWidth * mHeight;
		
		byte[] temp = new byte[size * 3];
		data3d.scaledown(rgb_data, temp, width, height, 2);
		
		byte[] gray = new byte[size];
		float gamma;
		float ratio;
		// Keratin mode passes make a gamma of 0.15 and a ratio of 0; otherwise it passes 1.0 and
		// 0.005.
		if (mKeratinMode) {
			gamma = 0.15f;
			ratio = 0.0f;			
		} else {
			gamma = 1.0f;
			ratio = 0.005f;
		}
		data3d.make(temp, gray, mWidth, mHeight, 6, 5, gamma, ratio);	
		
		// Each pixel gets two vertices, one from its row and one from the row below, placed after
		// the axis prefix; for 320x240 that is 460818 floats.
		float[] vertices = new float[mWidth * mHeight * 3 * 2 + line_ver_size];
		float[] colors = new float[mWidth * mHeight * 4 * 2 + line_clr_size];
		// Three axis segments of length 320 centered on the origin, each with opaque white colors.
		vertices[0] = -320/2f;	vertices[1] = 0; vertices[2] = 0;
		vertices[3] = 320/2f; vertices[4] = 0; vertices[5] = 0;
		vertices[6] = 0; vertices[7] = -320/2f; vertices[8] = 0; 
		vertices[9] = 0; vertices[10] = 320/2f; vertices[11] = 0; 
		vertices[12] = 0; vertices[13] = 0; vertices[14] = -320/2f; 
		vertices[15] = 0; vertices[16] = 0; vertices[17] = 320/2f; 
		colors[0] = colors[1] = colors[2] = colors[3] = 1;
		colors[4] = colors[5] = colors[6] = colors[7] = 1;
		colors[8] = colors[9] = colors[10] = colors[11] = 1;
		colors[12] = colors[13] = colors[14] = colors[15] = 1;
		colors[16] = colors[17] = colors[18] = colors[19] = 1;
		colors[20] = colors[21] = colors[22] = colors[23] = 1;
		
		// Subtracted from each gray height to pull the surface toward z = 0; for example, gray 150
		// in keratin mode gives z = -50.
		int t = 100;
		if (mKeratinMode) t = 200;
		// Stops one row short because the second vertex of each pair reads row i + 1.
		for (int i = 0; i < mHeight - 1; i++) {
			for (int j = 0; j < mWidth; j++) {
				int index = i * mWidth + j;
				int index_rgb = index * 3;
				int index_ver = index * 3 * 2 + line_ver_size;
				int index_clr = index * 4 * 2 + line_clr_size;
				
				// X and y are centered with integer halves; for example, j = 0 with width 320
				// gives x = -160.
				vertices[index_ver] = j - mWidth / 2;
				vertices[index_ver + 1] = i - mHeight / 2;
				vertices[index_ver + 2] = (gray[index] & 0xff) - t;
				colors[index_clr] = (temp[index_rgb] & 0xff) / 255f;
				colors[index_clr + 1] = (temp[index_rgb + 1] & 0xff) / 255f;
				colors[index_clr + 2] = (temp[index_rgb + 2] & 0xff) / 255f;
				colors[index_clr + 3] = 1f;
				
				// Moves to the pixel directly below, so the pair forms one rung of the row's
				// triangle strip.
				index = index + mWidth;
				index_rgb = index * 3;
				vertices[index_ver + 3] = vertices[index_ver];
				vertices[index_ver + 4] = vertices[index_ver + 1] + inter;
				vertices[index_ver + 5] = (gray[index] & 0xff) - t;
				colors[index_clr + 4] = (temp[index_rgb] & 0xff) / 255f;
				colors[index_clr + 5] = (temp[index_rgb + 1] & 0xff) / 255f;
				colors[index_clr + 6] = (temp[index_rgb + 2] & 0xff) / 255f;
				colors[index_clr + 7] = 1f;
			}
		}
		
		// OpenGL Setup
		ByteBuffer cbb = ByteBuffer.allocateDirect(colors.length * 4);
		// GL reads the floats in native byte order, so the buffer must match it.
		cbb.order(ByteOrder.nativeOrder());
		FloatBuffer colorBuffer = cbb.asFloatBuffer();
		colorBuffer.put(colors);
		((Buffer) colorBuffer).position(0);
		
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
		vbb.order(ByteOrder.nativeOrder());
        FloatBuffer vertexBuffer = vbb.asFloatBuffer();
        vertexBuffer.put(vertices);
        ((Buffer) vertexBuffer).position(0);
		
		// These pointers stay bound in the GL context, and draw relies on them.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
		
		mLoad = true;
	}
	
	public void draw(GL10 gl) {
		
		if (mLoad) {
			gl.glLineWidth(2f);
			// Each axis is drawn as its own two-vertex line, using vertices 0 to 5.
			gl.glDrawArrays(GL10.GL_LINES, 0, 2);
			gl.glDrawArrays(GL10.GL_LINES, 2, 2);
			gl.glDrawArrays(GL10.GL_LINES, 4, 2);
			
			// Offsets and counts are in vertices: each row is mWidth * 2 of them, after the six
			// axis vertices (line_ver_size floats).
			int count = mWidth * 2;
	
			// The strip for row i starts at vertex mWidth*i*2 + 6 and zig-zags between rows i and
			// i + 1.
			for (int i = 0; i < mHeight; i++) {
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, mWidth * i * 2 + line_ver_size / 3, count);
			}
		}
	}
}
