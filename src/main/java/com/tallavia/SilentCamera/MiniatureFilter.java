/*
 * Builds a GPUImage filter from the pass-through vertex shader and the fragment shader below, so
 * all the work is done per pixel on the GPU. Each pixel averages thirteen samples of the input,
 * and how far apart they lie depends on the pixel's distance from the middle band.
 */
package com.tallavia.SilentCamera;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Tilt-shift ("miniature") effect: a sharp horizontal band across the middle of the image, blurred
 * above and below, with a blur radius that grows with the distance from the band.
 */
public class MiniatureFilter extends GPUImageFilter {
	// Distances are in texture coordinates (0..1), so the look does not depend on the image size.
	// The band spans 0.38..0.62 of the height; the blur reaches its full radius 0.2 further out.
	static final String MINIATURE_FRAGMENT_SHADER = "" +
			"varying highp vec2 textureCoordinate;\n" +
			"uniform sampler2D inputImageTexture;\n" +
			"\n" +
			"const highp float bandCenter = 0.5;\n" +
			"const highp float bandHalfHeight = 0.12;\n" +
			"const highp float fadeHeight = 0.2;\n" +
			"const highp float maxRadius = 0.012;\n" +
			"\n" +
			"void main()\n" +
			"{\n" +
			"    highp float offset = abs(textureCoordinate.y - bandCenter) - bandHalfHeight;\n" +
			"    highp float radius = maxRadius * smoothstep(0.0, fadeHeight, offset);\n" +
			"    highp vec2 dx = vec2(radius, 0.0);\n" +
			"    highp vec2 dy = vec2(0.0, radius);\n" +
			"    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate) * 0.16;\n" +
			"    color += texture2D(inputImageTexture, textureCoordinate + dx) * 0.12;\n" +
			"    color += texture2D(inputImageTexture, textureCoordinate - dx) * 0.12;\n" +
			"    color += texture2D(inputImageTexture, textureCoordinate + dy) * 0.12;\n" +
			"    color += texture2D(inputImageTexture, textureCoordinate - dy) * 0.12;\n" +
			"    color += texture2D(inputImageTexture, textureCoordinate + dx + dy) * 0.06;\n" +
			"    color += texture2D(inputImageTexture, textureCoordinate + dx - dy) * 0.06;\n" +
			"    color += texture2D(inputImageTexture, textureCoordinate - dx + dy) * 0.06;\n" +
			"    color += texture2D(inputImageTexture, textureCoordinate - dx - dy) * 0.06;\n" +
			"    color += texture2D(inputImageTexture, textureCoordinate + 2.0 * dx) * 0.03;\n" +
			"    color += texture2D(inputImageTexture, textureCoordinate - 2.0 * dx) * 0.03;\n" +
			"    color += texture2D(inputImageTexture, textureCoordinate + 2.0 * dy) * 0.03;\n" +
			"    color += texture2D(inputImageTexture, textureCoordinate - 2.0 * dy) * 0.03;\n" +
			"    gl_FragColor = color;\n" +
			"}";

	public MiniatureFilter() {
		super(NO_FILTER_VERTEX_SHADER, MINIATURE_FRAGMENT_SHADER);
	}
}
