/*
 * Stand-in for the unserved commercial PDF library (package com.cete.dynamicpdf), written from this
 * project's callers; it lays out and draws the pages with Apache PDFBox.
 */
package com.cete.dynamicpdf.text;

import com.cete.dynamicpdf.Font;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;

/** A TrueType font from its file's bytes; text is always broken by the default LineBreaker. */
public class OpenTypeFont extends Font {
	/** Callers create a font per use from the same bytes: each font file is parsed once. */
	private static final Map<ByteBuffer, TrueTypeFont> PARSED = new ConcurrentHashMap<>();

	public OpenTypeFont(byte[] data, LineBreaker lineBreaker) {
		super(PARSED.computeIfAbsent(ByteBuffer.wrap(data), OpenTypeFont::parse));
	}

	private static TrueTypeFont parse(ByteBuffer data) {
		try {
			return new TTFParser().parse(new ByteArrayInputStream(data.array()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
