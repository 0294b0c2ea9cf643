/*
 * Draws a single 2D texture onto an Android Surface through an EGL window surface. The class
 * supplies the texture count and target, a pass-through vertex shader, a sampling fragment shader
 * and the config attributes, and creates the window surface once a config has been chosen.
 */
package co.garlador.garlador;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLExt;
import android.opengl.GLES20;
import android.os.Build;
import android.view.Surface;

import androidx.annotation.RequiresApi;

/**
 * Renders a 2D texture to a window surface.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
class EglWindowSurface extends EglRenderer {
	@Override
	int getTextureCount() {
		return 1;
	}

	@Override
	void onConfigChosen(final EGLConfig eglConfig) {
		// The attribute list holds only the EGL_NONE terminator that EGL requires, so the defaults
		// apply.
		final int[] surfaceAttribs = {
			EGL14.EGL_NONE
		};

		// getSurface() provides the native window that the surface draws into, and checkEglError
		// reports a failed creation right away.
		setEglSurface(EGL14.eglCreateWindowSurface(getEglDisplay(), eglConfig, getSurface(), surfaceAttribs, 0));
		checkEglError("eglCreateWindowSurface");
	}

	EglWindowSurface(Surface surface) {
		super(surface);
	}

	/**
	 * Returns the target for the textures.
	 */
	@Override
	int getTextureTarget() {
		return GLES20.GL_TEXTURE_2D;
	}

	/**
	 * Returns the source code for a vertex shader.
	 */
	@Override
	String getVertexShaderSource() {
		// Positions pass through unchanged, so vertices must already be given in clip space, and
		// texture coordinates are forwarded for interpolation.
		return "attribute vec4 vPosition;" +
			"attribute vec2 aTexCoordinate;" +
			"varying vec2 vTexCoordinate;" +
			"void main() {" +
			"  gl_Position = vPosition;" +
			"  vTexCoordinate = aTexCoordinate;" +
			"}";
	}

	/**
	 * Returns the source code for a fragment shader.
	 */
	@Override
	String getFragmentShaderSource() {
		// The varying is declared highp to override the mediump default, which keeps texture
		// coordinates precise on large textures.
		return "precision mediump float;" +
			"varying highp vec2 vTexCoordinate;" +
			"uniform sampler2D uTexture;" +
			"void main() {" +
			"  gl_FragColor = texture2D(uTexture, vTexCoordinate);" +
			"}";
	}

	/**
	 * Returns the attributes to use when selecting an EGLConfig.
	 */
	@Override
	int[] getConfigAttribs() {
		// Asks for 8-bit RGB without alpha, ES 2 rendering and EGL_RECORDABLE_ANDROID, which makes
		// the surface usable as input to a video encoder.
		return new int[] {
			EGL14.EGL_RED_SIZE, 8,
			EGL14.EGL_GREEN_SIZE, 8,
			EGL14.EGL_BLUE_SIZE, 8,
			EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
			EGLExt.EGL_RECORDABLE_ANDROID, 1,
			EGL14.EGL_NONE
		};
	}
}
