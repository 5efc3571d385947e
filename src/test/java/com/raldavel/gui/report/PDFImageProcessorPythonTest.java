/*
 * Generates two PDF reports with ReportCreatorPython from built exams, then checks that
 * PDFImageProcessorPython renders page one of the file set last to a PNG file and reports missing
 * or non-PDF input through checkForErrors. One processor is reused across setFile calls, and its
 * output is compared with that of a fresh processor. The image helper deletes each PNG once it has
 * been read.
 */
package com.raldavel.gui.report;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldavel.exam.ExamBuilder;
import com.raldavel.exam.TaskExams;
import com.raldavel.reporting.ReportCreatorPython;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J8: previews of generated reports. */
class PDFImageProcessorPythonTest {
	@TempDir File dir;

	@Test
	void previewsPageOneOfEachFile() throws Exception {
		File pat = ExamBuilder.patient(dir, "P1");
		File a = report(pat, TaskExams.spatialSpan(), "a.pdf"), b = report(pat, TaskExams.matching(), "b.pdf");

		PDFImageProcessorPython processor = new PDFImageProcessorPython();
		processor.setFile(a.getPath());
		BufferedImage imageA = image(processor.getImageTempFilePath());
		processor.setFile(b.getPath());
		BufferedImage imageB = image(processor.getImageTempFilePath());
		assertEquals("", processor.checkForErrors());
		// a letter page, 612 x 792 points, at 1.5 pixels a point
		assertEquals(918, imageA.getWidth());
		assertEquals(1188, imageA.getHeight());

		// the second file's image is the whole page, as a new processor draws it
		PDFImageProcessorPython fresh = new PDFImageProcessorPython();
		fresh.setFile(b.getPath());
		assertArrayEquals(pixels(image(fresh.getImageTempFilePath())), pixels(imageB));
	}

	@Test
	void missingOrNonPdfFilesAreReported() throws Exception {
		PDFImageProcessorPython processor = new PDFImageProcessorPython();
		File missing = new File(dir, "missing.pdf"), text = new File(dir, "report.txt");
		processor.setFile(missing.getPath());
		assertEquals("File not found: " + missing.getAbsolutePath(), processor.checkForErrors());
		// A missing file yields no image path.
		assertEquals("", processor.getImageTempFilePath());
		// The text begins with a PDF header, yet the .txt file is still reported as not a valid
		// PDF.
		Files.writeString(text.toPath(), "%PDF-1.4");
		processor.setFile(text.getPath());
		assertEquals("File is not a valid PDF file: " + text.getAbsolutePath(), processor.checkForErrors());
	}

	private static File report(File pat, ExamBuilder exam, String name) throws Exception {
		File out = new File(pat.getParentFile(), name);
		// generateReport returns an empty message on success; the letter argument sets the page
		// size that the previews check.
		assertEquals("", ReportCreatorPython.generateReport(new String[] {exam.write(pat).getPath()}, out.getPath(), pat.getPath(), false, "letter", "ISO"));
		return out;
	}

	/** Reads the PNG and deletes it. */
	private static BufferedImage image(String path) throws Exception {
		assertTrue(path.endsWith(".png"), path);
		BufferedImage image = ImageIO.read(new File(path));
		Files.delete(Path.of(path));
		return image;
	}

	private static int[] pixels(BufferedImage image) {
		// Packs every pixel as an int, row by row, so two images of equal size compare as plain
		// arrays.
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}
}
