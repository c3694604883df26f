/*
 * Builds a MetadataGenerator from a real temporary file and checks the values it derives. The
 * format is everything after the first dot, so "run.out.dat" gives "out.dat". The date is the
 * modification time in local time. The ID is the name with dots turned to underscores plus a
 * random UUID, new for each instance.
 */
package org.lormedex.database;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class MetadataGeneratorTest {

	@Test
	public void fileMetadataComesFromTheLocalFile() throws Exception {
		File file = new File(Files.createTempDirectory("mdgen").toFile(), "run.out.dat");
		Files.write(file.toPath(), "12345".getBytes());
		file.setLastModified(1000000000000L);
		MetadataGenerator gen = new MetadataGenerator(file.getPath());
		assertEquals("run.out.dat", gen.getLocalName());
		assertEquals(5, gen.getByteSize());
		assertEquals("out.dat", gen.getFormat());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(1000000000000L)), gen.getCreateDate());
		assertTrue(gen.getID(), gen.getID().matches("run_out_dat_[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
		assertNotEquals(gen.getID(), new MetadataGenerator(file.getPath()).getID());
		File big = new File(file.getParentFile(), "big.dat");
		try (RandomAccessFile sparse = new RandomAccessFile(big, "rw")) {
			// 3L << 30 is 3221225472 bytes, above Integer.MAX_VALUE. setLength makes such a file
			// without writing data, so the size must be read as a long.
			sparse.setLength(3L << 30);
		}
		assertEquals(3L << 30, new MetadataGenerator(big.getPath()).getByteSize());
		big.delete();
	}
}
