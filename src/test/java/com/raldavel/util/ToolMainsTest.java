/*
 * Runs the main methods of three tools in-process, with System.out captured by Mains.printed, and
 * checks what they print. For ZipEditor the tests also check what remains in the zips. writeZip
 * builds the input zips with each entry's content set to its own name, so an entry that survives
 * can be checked for intact content. The ZipEditor tests pass a folder and expect the entries
 * under analysis/ to be removed and the remaining entries to keep their order.
 */
package com.raldavel.util;

import static com.raldavel.util.Mains.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldavel.exam.protocol.type.StringColour;
import com.raldavel.util.io.ZipEditor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tool mains of J29 that work on their own: ZipEditor, DateUtils, StringColour. */
class ToolMainsTest {
	/** Writes a zip whose entries hold their own names. */
	private static void writeZip(File zip, String... names) throws Exception {
		// ZipOutputStream writes entry names in UTF-8 by default, which the non-ASCII test depends
		// on.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : names) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes());
			}
		}
	}

	@Test
	void zipEditorStripsTheAnalysisEntriesOfEveryZipInAFolder(@TempDir File tmp) throws Exception {
		// The zip is one folder below the folder that is passed, so the editor must search
		// subfolders.
		File zip = new File(tmp, "SMITH_ANN_P1/P1_2020-01-02_03-04-05.zip");
		zip.getParentFile().mkdirs();
		writeZip(zip, "raw/common.c3d", "analysis/analysis.c3d", "version.txt", "analysis/graph.jpg");
		String out = printed(() -> ZipEditor.main(new String[] { tmp.getPath() }));
		// The printed line begins with the zip's index, 0, followed by its absolute path.
		assertTrue(out.startsWith("0. Cleaning - " + zip.getAbsolutePath()), out);
		try (ZipFile read = new ZipFile(zip)) {
			List<String> names = Collections.list(read.entries()).stream().map(ZipEntry::getName).collect(Collectors.toList());
			// Both analysis entries are gone, and the remaining entries keep their original order.
			assertEquals(List.of("raw/common.c3d", "version.txt"), names);
			// The content is still the entry's own name, so rewriting did not damage the data.
			assertEquals("version.txt", new String(read.getInputStream(read.getEntry("version.txt")).readAllBytes()));
		}
	}

	@Test
	void zipEditorKeepsTheZipReadableWhenAnEntryNameIsNotAscii(@TempDir File tmp) throws Exception {
		File zip = new File(tmp, "P1_2020-01-02_03-04-05.zip");
		// An entry name containing ü; the rewritten zip must still open and list that name
		// unchanged.
		writeZip(zip, "raw/comm\u00fan.c3d", "analysis/graph.jpg", "version.txt");
		printed(() -> ZipEditor.main(new String[] { tmp.getPath() }));
		try (ZipFile read = new ZipFile(zip)) {
			assertEquals(List.of("raw/comm\u00fan.c3d", "version.txt"), Collections.list(read.entries()).stream().map(ZipEntry::getName).collect(Collectors.toList()));
		}
	}

	@Test
	void dateUtilsPrintsTheOrdinalAndTheDateBack() throws Exception {
		String out = printed(() -> DateUtils.main(new String[0]));
		// The time zone in Date.toString depends on the machine, so \S+ accepts any zone name.
		assertTrue(out.contains("ordinal: 720895"), out);
		assertTrue(out.matches("(?s).*Back again: Sun Sep 29 00:00:00 \\S+ 1974.*"), out);
	}

	@Test
	void stringColourPrintsItsColourBack() throws Exception {
		// trim removes surrounding whitespace such as a trailing line break.
		assertEquals("111222111222", printed(() -> StringColour.main(new String[0])).trim());
	}
}
