/*
 * Checks how LicenseManager lists license files and restores a backup, working on plain files in a
 * temporary server home. Before each test, setUp points a freshly cleared embedded cache at the
 * temporary folder. It then writes two license-shaped files: the in-use name and a
 * timestamp-suffixed backup. They differ only in their edition attribute, which the assertions
 * read back to tell the files apart.
 */
package com.peldelia.system.impl.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.allavan.system.ConstantsUtil;
import com.allavan.system.license.LicenseModel;
import com.peldelia.ext.system.embedded.EmbeddedConfig;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String name;

	private String backup;

	@Before
	public void setUp() throws Exception {
		// Clearing before initOnlyOnce lets each test's cache point at its own temporary folder
		// rather than at one left by an earlier test.
		EmbeddedSystemCache.clear();
		EmbeddedConfig config = new EmbeddedConfig();
		config.setServerHome(tmp.getRoot().getAbsolutePath());
		EmbeddedSystemCache.initOnlyOnce(false, config);
		// Plain files written by the test: license-shaped XML, not licenses (no signature).
		name = ConstantsUtil.getConstantValue("KN_LICENSE_FILENAME");
		// The backup is the license file name plus a dot and a 14-digit suffix, and the tests
		// expect listLicenses to report it as a second, not-in-use entry.
		backup = name + ".20200101000000";
		write(name, "current");
		write(backup, "older");
	}

	@After
	public void tearDown() {
		EmbeddedSystemCache.clear();
	}

	private void write(String file, String edition) throws Exception {
		// Only the edition attribute varies between the written files, and it is inserted into the
		// XML without escaping.
		Files.write(new File(tmp.getRoot(), file).toPath(), ("<licenses><license-group productFamily=\"any\" release=\"1.0\">"
				+ "<license edition=\"" + edition + "\"/></license-group></licenses>").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void listsInUseFileFirst() {
		LicenseModel[] list = LicenseManager.listLicenses();
		assertEquals(2, list.length);
		assertEquals(name, list[0].getLicenseFile().getName());
		assertTrue(list[0].isInUse());
		assertEquals("current", list[0].getEdition());
		assertFalse(list[1].isInUse());
		assertEquals("older", list[1].getEdition());
	}

	@Test
	public void restoreInstallsBackupAndKeepsCurrent() {
		// After the restore the list has three entries: the restored "older" file in use, the
		// original backup, and the previous current file kept under another name. The loop then
		// requires exactly one "current" edition, so that file was neither lost nor duplicated.
		LicenseManager.restoreLicense(backup);
		LicenseModel[] list = LicenseManager.listLicenses();
		assertEquals(3, list.length);
		assertTrue(list[0].isInUse());
		assertEquals("older", list[0].getEdition());
		int current = 0;
		for (LicenseModel model : list) {
			if ("current".equals(model.getEdition())) {
				current++;
			}
		}
		assertEquals(1, current);
	}
}
