/*
 * Exercises ApplicationHelper's offline deploy, patch and undeploy against a temporary war dir,
 * using archives built in memory. jar() writes a contribution with a manifest, a web page and
 * class files, and zip() packs such jars with web, lib and config entries into .ecd or .epd files.
 * The first test checks where each entry lands and what undeploy removes. The second checks that a
 * patch for a contribution that is not deployed fails and leaves the war untouched.
 */
package com.allavan.internal.system.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.peldelia.system.impl.exception.ContributionDeployException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The offline deploy calls on a war dir with WEB-INF/_srv, on packages built here: "shop" requiring "base".
 */
public class ApplicationHelperOfflineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Arguments alternate entry name and data; byte arrays are written as is and anything else as
	 * its UTF-8 toString, so nested zips can be passed as bytes.
	 */
	private static byte[] zip(Object... entryAndData) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < entryAndData.length; i += 2) {
				zip.putNextEntry(new ZipEntry((String) entryAndData[i]));
				Object data = entryAndData[i + 1];
				zip.write(data instanceof byte[] ? (byte[]) data : data.toString().getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static byte[] jar(String name, String requires, String... classDirFiles) throws Exception {
		// Two slots for the manifest, two for the page and two per class file; e.g. one class file
		// gives 6 slots.
		Object[] entries = new Object[4 + 2 * classDirFiles.length];
		entries[0] = "META-INF/MANIFEST.MF";
		// Require-Bundle is written only when requires is non-null, so "base" has no dependency.
		entries[1] = "Manifest-Version: 1.0\nBundle-SymbolicName: " + name + "\nBundle-Version: 1.0.0\n"
				+ (requires == null ? "" : "Require-Bundle: " + requires + "\n");
		entries[2] = "webcontent/" + name + "/index.jsp";
		entries[3] = name;
		for (int i = 0; i < classDirFiles.length; i++) {
			entries[4 + 2 * i] = "com/example/" + name + "/" + classDirFiles[i];
			entries[5 + 2 * i] = name;
		}
		return zip(entries);
	}

	private String file(String name, byte[] data) throws Exception {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), data);
		return file.getPath();
	}

	/**
	 * The war already holds WEB-INF/_srv, the server home the deploy calls use.
	 */
	private File war() throws Exception {
		File war = tmp.newFolder("war");
		new File(war, "WEB-INF/_srv").mkdirs();
		return war;
	}

	@Test
	public void ecdPatchAndUndeployOnWar() throws Exception {
		File war = war();
		File srv = new File(war, "WEB-INF/_srv");
		File config = new File(tmp.getRoot(), "config");
		// The .ecd holds both contributions, web files for WEB-INF, a lib jar and exf config; the
		// config entries land in the given config dir.
		ApplicationHelper.deployOffline(war.getPath(), config.getPath(), file("demo.ecd", zip(
				"base.jar", jar("base", null, "Hello.class"), "shop.jar", jar("shop", "base", "Hello.class"),
				"eos-web/WEB-INF/web.xml", "<web-app/>", "lib/util.jar", zip("u/U.class", "u"),
				"exf/config/app.properties", "a=1")), false);
		assertTrue(new File(war, "WEB-INF/web.xml").isFile());
		assertTrue(new File(war, "WEB-INF/lib/util.jar").isFile());
		assertTrue(new File(war, "shop/index.jsp").isFile());
		assertTrue(new File(war, "WEB-INF/classes/com/example/shop/Hello.class").isFile());
		assertTrue(new File(srv, "work/user/shop/_web/shop/index.jsp").isFile());
		assertTrue(new File(srv, "work/user/base/META-INF/MANIFEST.MF").isFile());
		assertTrue(new File(config, "app.properties").isFile());

		// a tag library needs a restart, whatever IDE file (.metadata, skipped) comes after it
		assertTrue(ApplicationHelper.deploy(war.getPath(), null, srv.getPath(), file("shop.epd", zip("shop.jar",
				jar("shop", "base"), "eos-web/WEB-INF/shop.tld", "<taglib/>", "lib/.metadata", "m")), false, false));
		assertTrue(new File(war, "WEB-INF/shop.tld").isFile());
		assertFalse(new File(war, "WEB-INF/lib/.metadata").exists());

		// Undeploys shop before base, which shop requires.
		ApplicationHelper.undeployOffline(war.getPath(), new String[] { "shop", "base" });
		assertFalse(new File(war, "shop/index.jsp").exists());
		assertFalse(new File(war, "WEB-INF/classes/com/example").exists());
		assertFalse(new File(srv, "work/user/base").exists());
		// A jar from the package's lib dir is not tied to a contribution and survives the
		// undeploy.
		assertTrue(new File(war, "WEB-INF/lib/util.jar").isFile());
		assertTrue("the server home stays for the next deploy", srv.isDirectory());
	}

	@Test
	public void patchWithoutItsContribution() throws Exception {
		File war = war();
		try {
			// shop.epd carries only a shop jar, and neither base nor an earlier shop is on the
			// server.
			ApplicationHelper.deployOffline(war.getPath(), null,
					file("shop.epd", zip("shop.jar", jar("shop", "base", "Fix.class"))), false);
			fail("shop is not deployed");
		} catch (ContributionDeployException e) {
			// The deploy exception wraps the IllegalArgumentException raised for the missing
			// contribution.
			assertEquals(IllegalArgumentException.class, e.getCause().getClass());
			assertTrue(e.getMessage(), e.getMessage().contains("contribution[shop] is not exist"));
		}
		// A failed patch leaves no classes behind and an empty server home.
		assertFalse(new File(war, "WEB-INF/classes").exists());
		assertEquals(0, new File(war, "WEB-INF/_srv").list().length);
	}
}
