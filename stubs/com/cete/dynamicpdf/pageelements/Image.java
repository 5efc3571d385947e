/*
 * Stand-in for the unserved commercial PDF library (package com.cete.dynamicpdf), written from this
 * project's callers; it lays out and draws the pages with Apache PDFBox.
 */
package com.cete.dynamicpdf.pageelements;

import com.cete.dynamicpdf.Canvas;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

/** A JPEG or PNG image; one pixel is one point at scale 1. */
public class Image extends PageElement {
	private final byte[] data;
	private final float naturalWidth, naturalHeight;
	private float width, height;

	public Image(byte[] data, float x, float y) {
		this(data, x, y, 1);
	}

	public Image(byte[] data, float x, float y, float scale) {
		super(x, y);
		this.data = data;
		BufferedImage image;
		try {
			image = ImageIO.read(new ByteArrayInputStream(data));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (image == null) {
			throw new IllegalArgumentException("Not a JPEG or PNG image");
		}
		naturalWidth = image.getWidth();
		naturalHeight = image.getHeight();
		setScaleX(scale);
		setScaleY(scale);
	}

	public Image(String filePath, float x, float y) throws IOException {
		this(Files.readAllBytes(Paths.get(filePath)), x, y);
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public void setSize(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public void setScaleX(float scale) {
		width = naturalWidth * scale;
	}

	public void setScaleY(float scale) {
		height = naturalHeight * scale;
	}

	@Override
	float width() {
		return width;
	}

	@Override
	float height() {
		return height;
	}

	@Override
	public void draw(Canvas canvas, float ox, float oy) throws IOException {
		canvas.image(data, ox + x, oy + y, width, height);
	}
}
