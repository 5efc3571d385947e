/*
 * Stand-in for the unserved commercial PDF library (package com.cete.dynamicpdf), written from this
 * project's callers; it lays out and draws the pages with Apache PDFBox.
 */
package com.cete.dynamicpdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;

/** A PDF document; its pages are laid out and drawn by draw(). Saved with a classic xref table. */
public class Document {
	/** Kept as given: the stand-in checks no key. */
	private static String licenseKey;

	private final List<Page> pages = new ArrayList<>();
	private PageLayout pageLayout;
	private PageZoom pageZoom;

	public static void addLicense(String key) {
		licenseKey = key;
	}

	public void setInitialPageLayout(PageLayout layout) {
		pageLayout = layout;
	}

	public void setInitialPageZoom(PageZoom zoom) {
		pageZoom = zoom;
	}

	public List<Page> getPages() {
		return pages;
	}

	public void draw(String filePath) throws IOException {
		Files.write(Paths.get(filePath), draw());
	}

	public byte[] draw() throws IOException {
		try (PDDocument doc = new PDDocument()) {
			HashMap<Object, org.apache.pdfbox.pdmodel.font.PDFont> fonts = new HashMap<>();
			for (Page page : pages) {
				page.draw(doc, fonts);
			}
			PDDocumentCatalog catalog = doc.getDocumentCatalog();
			if (pageLayout == PageLayout.SINGLE_PAGE) {
				catalog.setPageLayout(org.apache.pdfbox.pdmodel.PageLayout.SINGLE_PAGE);
			}
			if (pageZoom == PageZoom.FIT_PAGE && doc.getNumberOfPages() > 0) {
				PDPageFitDestination fit = new PDPageFitDestination();
				fit.setPage(doc.getPage(0));
				catalog.setOpenAction(fit);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}
}
