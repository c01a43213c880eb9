/*
 * Turns a file's whole contents into Base64 text of its gzip bytes, all in memory.
 */
package caki;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

public class ReplayZipperEncoder {

	/** Reads the replay file, gzips it and returns the bytes as Base64 text. */
	public static String process(String path) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the gzip stream writes its trailer, so the buffer is read only after this block
		// ends.
		try (GZIPOutputStream zip = new GZIPOutputStream(bytes)) {
			zip.write(Files.readAllBytes(Paths.get(path)));
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}
}
