package com.raldavel.unused;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldavel.util.Mains;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FindMissingVCodes (J29) on a folder tree. */
class FindMissingVCodesTest {
	@TempDir File dir;

	/**
	 * Exams whose exam info is version 3, or version 4 of a capture software 3.3 or later, are
	 * listed when they lack raw/vcodes.dat; empty files are listed whatever they are.
	 */
	@Test
	void listsEmptyFilesAndExamsWithoutVCodes() throws Exception {
		new File(dir, "a/b").mkdirs();
		new File(dir, "a/empty.dat").createNewFile();
		zip("a/v3.zip", "exam_info_3.txt", "");
		zip("a/b/v4new.zip", "exam_info_4.txt", "dex_ver=3.3.0");
		zip("a/v4old.zip", "exam_info_4.txt", "dex_ver=3.2.9");
		zip("a/b/withvcodes.zip", "exam_info_4.txt", "dex_ver=3.9.0", "raw/vcodes.dat", "x");
		zip("a/report.zip", "1.pdf", "x");

		List<String> lines = Mains.printed(() -> FindMissingVCodes.main(new String[] {new File(dir, "a").getPath()})).lines().sorted().collect(Collectors.toList());
		assertEquals(List.of("No VCodes: " + new File(dir, "a/b/v4new.zip").getAbsolutePath() + ", dex=3.3.0",
				"No VCodes: " + new File(dir, "a/v3.zip").getAbsolutePath() + ", dex=unknown",
				"ZERO FILE: " + new File(dir, "a/empty.dat").getAbsolutePath()), lines);
	}

	/** Minor version 10 is later than 3.3. */
	@Test
	void listsAnExamOfATwoDigitMinorVersion() throws Exception {
		zip("v310.zip", "exam_info_4.txt", "dex_ver=3.10.0");
		assertEquals("No VCodes: " + new File(dir, "v310.zip").getAbsolutePath() + ", dex=3.10.0",
				Mains.printed(() -> FindMissingVCodes.main(new String[] {dir.getPath()})).trim());
	}

	/** A zip of (name, text) entries. */
	private void zip(String name, String... entries) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, name)))) {
			for (int n = 0; n < entries.length; n += 2) {
				out.putNextEntry(new ZipEntry(entries[n]));
				out.write(entries[n + 1].getBytes());
			}
		}
	}
}
