/*
 * Checks that ImprimaturStartUpListener.start refuses to start when the license file named in
 * ImprimaturContext is absent or unsigned. In both cases it throws EOSImprimaturException and
 * leaves ImprimaturMgr invalid with a recorded reason. ImprimaturMgr and ImprimaturContext hold
 * static state, so both are cleared around each test, and the file path must be set on the context
 * before start is called.
 */
package com.peldelia.ext.common.l7e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.peldelia.ext.common.l7e.exception.EOSImprimaturException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImprimaturStartUpListenerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		// Clearing before the test keeps a validity state left by another test class from leaking
		// in.
		ImprimaturMgr.clearImprimatur();
	}

	@After
	public void tearDown() {
		ImprimaturMgr.clearImprimatur();
		ImprimaturContext.clear();
	}

	@Test
	public void failsWithoutLicenseFile() {
		String path = new File(tmp.getRoot(), "license.xml").getAbsolutePath();
		ImprimaturContext.getInstance().setImprimaturFilePath(path);
		try {
			ImprimaturStartUpListener.getInstance().start();
			fail("started without a license file");
		} catch (EOSImprimaturException e) {
			// The thrown message and the reason kept by ImprimaturMgr both give the full path that
			// was looked for.
			assertEquals("License file not found: " + path, e.getMessage());
		}
		assertFalse(ImprimaturMgr.isValid());
		assertEquals("License file not found: " + path, ImprimaturMgr.getInvalidReason());
	}

	@Test
	public void refusesUnsignedLicense() throws Exception {
		// Written by the test, shaped like a license but carrying no signature.
		File file = tmp.newFile("license.xml");
		// The only component sets expiredate to unlimited, so the expected failure concerns the
		// signature and not the date.
		Files.write(file.toPath(), ("<licenses><license-group productFamily=\"any\" release=\"1.0\">"
				+ "<license edition=\"test\" licensee=\"nobody\">"
				+ "<component name=\"expiredate\" value=\"unlimited\"/>"
				+ "</license></license-group></licenses>").getBytes(StandardCharsets.UTF_8));
		ImprimaturContext.getInstance().setImprimaturFilePath(file.getAbsolutePath());
		try {
			ImprimaturStartUpListener.getInstance().start();
			fail("started with an unsigned license");
		} catch (EOSImprimaturException e) {
			assertEquals("License check failed: encoded license text cannot be decoded in this build", e.getMessage());
		}
		assertFalse(ImprimaturMgr.isValid());
		// The reason kept by ImprimaturMgr differs from the thrown message: the manager records
		// the signature refusal, while start throws the decoding failure.
		assertEquals("License signature refused: no verification key in this build", ImprimaturMgr.getInvalidReason());
	}
}
