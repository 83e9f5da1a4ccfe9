package com.hc360.config;

import com.hc360.config.centre.ConfigureCentre;
import com.hc360.config.manager.util.ConfigUtils;
import com.hc360.config.manager.util.ServerInvokerHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;

/**
 * One stand-in centre for the test JVM, on a copy of stubs/data and a free loopback port; the
 * library is pointed at it, and its local folder at a temporary one, before any other class of
 * the library loads. Every test class touches CENTRE first.
 */
final class TestCentre {
	static final File DATA;
	static final ConfigureCentre CENTRE;

	static {
		try {
			Path source = new File("stubs/data").toPath();
			// Tests write to this copy, so stubs/data stays unchanged.
			DATA = Files.createTempDirectory("centre").toFile();
			for (Iterator<Path> it = Files.walk(source).iterator(); it.hasNext();) {
				Path path = it.next();
				// walk lists each folder before its files, so a folder exists before anything is
				// copied into it.
				Files.copy(path, DATA.toPath().resolve(source.relativize(path)), StandardCopyOption.REPLACE_EXISTING);
			}
			// Set before the library reads it, so local copies go to a temporary folder.
			System.setProperty(ConfigUtils.LOCAL_DIR_PROPERTY, Files.createTempDirectory("local").toString());
			CENTRE = new ConfigureCentre(DATA, 0);
			// Padded with spaces, so trimming of these settings is exercised.
			ServerInvokerHelper.setConfigureCentreDoamin(" localhost ");
			ServerInvokerHelper.setConfigureCentrePort(" " + CENTRE.getPort() + " ");
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** Writes (or appends to) a file of the centre's data folder. */
	static void write(String path, String text, StandardOpenOption... options) throws IOException {
		// With no options the file is created or truncated. Pass APPEND to add to it.
		Files.write(new File(DATA, path).toPath(), text.getBytes(StandardCharsets.UTF_8), options);
	}
}
