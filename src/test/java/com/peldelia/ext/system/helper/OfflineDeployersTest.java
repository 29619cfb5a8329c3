/*
 * Exercises offline contribution deployment on real directory trees copied into a JUnit temporary
 * folder. Packages are zip files built on the fly: jar() makes a bundle's bytes and pkg() wraps
 * named entries into a file under the temp root. adminHome and embeddedWar point process-wide
 * state (the EOS_HOME property, EmbeddedSystemCache, DomainManager, ServerContext, the deployer
 * helper's static instance) at those copies. After each test, restore resets the property and
 * clears the cache and domain. Assertions check the resulting files in the repository, working,
 * war and config folders.
 */
package com.peldelia.ext.system.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.allavan.system.ServerContext;
import com.allavan.system.application.mbean.ContributionModel;
import com.allavan.system.exception.IllegalOperationException;
import com.allavan.system.exception.ResourceNotFoundException;
import com.peldelia.ext.system.embedded.EmbeddedContributionDeployerHelper;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;
import com.peldelia.system.impl.deploy.ContributionDeployerHelper;
import com.peldelia.system.impl.deploy.ContributionManager;
import com.peldelia.system.impl.deploy.DomainManager;
import com.peldelia.system.impl.deploy.embedded.EmbeddedOfflineDeployerMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The three offline deploy jobs on packages built here: two contributions, "shop" requiring "base".
 * Each test works on a copy of a shipped home in a temp folder.
 */
public class OfflineDeployersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Holds EOS_HOME as it was before adminHome replaced it; it stays null in tests that never
	 * call adminHome.
	 */
	private String oldHome;

	@After
	public void restore() {
		// A null oldHome means the property was absent or never replaced, so clearing it returns
		// to that state either way.
		if (oldHome == null) {
			System.clearProperty("EOS_HOME");
		} else {
			System.setProperty("EOS_HOME", oldHome);
		}
		EmbeddedSystemCache.clear();
		DomainManager.clearDomain();
	}

	/**
	 * Builds bundle bytes with a manifest, one class entry and one jsp entry. With patch set, the
	 * manifest gains patch-name and patch-version headers and the class becomes Fix.class instead
	 * of Hello.class, which lets tests tell patched content apart. A null requires leaves out
	 * Require-Bundle.
	 */
	private static byte[] jar(String name, String requires, boolean patch) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			String mf = "Manifest-Version: 1.0\nBundle-SymbolicName: " + name + "\nBundle-Version: 1.0.0\n"
					+ (requires == null ? "" : "Require-Bundle: " + requires + "\n")
					+ (patch ? "patch-name: fix\npatch-version: 1\n" : "");
			put(zip, "META-INF/MANIFEST.MF", mf);
			put(zip, "com/example/" + name + (patch ? "/Fix.class" : "/Hello.class"), name);
			put(zip, "webcontent/" + name + "/index.jsp", name);
		}
		return bytes.toByteArray();
	}

	private static void put(ZipOutputStream zip, String entry, Object data) throws Exception {
		zip.putNextEntry(new ZipEntry(entry));
		// Byte arrays, such as nested jars, are stored as they are; anything else is stored as its
		// toString in UTF-8.
		zip.write(data instanceof byte[] ? (byte[]) data : data.toString().getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}

	/**
	 * nameAndJar alternates entry name and content, so an odd count throws at nameAndJar[i + 1].
	 * fileName may name a subfolder of the temp root, which must already exist.
	 */
	private File pkg(String fileName, Object... nameAndJar) throws Exception {
		File file = new File(tmp.getRoot(), fileName);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < nameAndJar.length; i += 2) {
				put(zip, (String) nameAndJar[i], nameAndJar[i + 1]);
			}
		}
		return file;
	}

	/**
	 * The old property is read before it is overwritten, and the cache is cleared before
	 * DomainManager.init(true) runs against the copied home.
	 */
	private File adminHome() throws Exception {
		File home = tmp.newFolder("home");
		FileUtils.copyDirectory(new File("admin-home"), home);
		oldHome = System.getProperty("EOS_HOME");
		System.setProperty("EOS_HOME", home.getCanonicalPath());
		EmbeddedSystemCache.clear();
		DomainManager.init(true);
		return home;
	}

	@Test
	public void ecdPatchAndUndeployOnAdminHome() throws Exception {
		File home = adminHome();
		File repo = new File(home, "domain/servers/localserver/applications/demo/repositories/user");
		File war = new File(home, "tomcat/webapps/demo");

		// Deploys base and shop together from one package; base must be present for shop's
		// Require-Bundle to be met.
		ContributionHelper.deployContributionsOffline("demo",
				pkg("demo.ecd", "base.jar", jar("base", null, false), "shop.jar", jar("shop", "base", false)).getPath(), false);
		assertTrue(new File(repo, "shop_1.0.0.jar").isFile());
		assertTrue(new File(war, "WEB-INF/classes/com/example/shop/Hello.class").isFile());
		assertTrue(new File(home, "working/demo/work/user/base/META-INF/MANIFEST.MF").isFile());

		// The patch keeps the original shop_1.0.0.jar and adds a numbered _0001 jar beside it,
		// while its Fix.class reaches the war.
		ContributionHelper.deployContributionsOffline("demo", pkg("demo.epd", "shop.jar", jar("shop", "base", true)).getPath(), false);
		assertTrue(new File(repo, "shop_1.0.0.jar").isFile());
		assertTrue(new File(repo, "shop_1.0.0_0001.jar").isFile());
		assertTrue(new File(war, "WEB-INF/classes/com/example/shop/Fix.class").isFile());

		ContributionHelper.undeployContributionsOffline("demo", new String[] { "shop" }, false);
		assertFalse(new File(repo, "shop_1.0.0.jar").exists());
		assertFalse(new File(home, "working/demo/work/user/shop").exists());
		// Matching the quoted name checks for the exact entry, not any text containing shop.
		assertFalse(new String(Files.readAllBytes(new File(home, "config/deploy.xml").toPath()), "UTF-8").contains("\"shop\""));
	}

	@Test
	public void ecdDeployErrors() throws Exception {
		adminHome();
		String ecd = pkg("demo.ecd", "base.jar", jar("base", null, false)).getPath();
		try {
			// The package is valid, so only the unknown application name can cause this failure;
			// base is never deployed in this test.
			ContributionHelper.deployContributionsOffline("nosuchapp", ecd, false);
			fail("unknown application");
		} catch (ResourceNotFoundException e) {
		}
		try {
			// Deploying shop alone fails because base was never deployed to demo.
			ContributionHelper.deployContributionsOffline("demo", pkg("shop.ecd", "shop.jar", jar("shop", "base", false)).getPath(), false);
			fail("dependency missing");
		} catch (IllegalOperationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Contribution shop depends on contribution base,"));
		}
		try {
			// A patch package for base fails because base itself was never deployed.
			ContributionHelper.deployContributionsOffline("demo", pkg("base.epd", "base.jar", jar("base", null, true)).getPath(), false);
			fail("patch without its contribution");
		} catch (IllegalOperationException e) {
		}
	}

	@Test
	public void contributionJarIntoWorkAndWar() throws Exception {
		File jar = new File(tmp.getRoot(), "shop.jar");
		Files.write(jar.toPath(), jar("shop", "base", false));
		File work = tmp.newFolder("work");
		File war = tmp.newFolder("war");

		ContributionModel con = ContributionDeployerHelper.deployContributionJarOffline(jar.getPath(), true, work.getPath(), war.getPath());
		assertEquals("shop", con.getName());
		assertTrue(new File(war, "shop/index.jsp").isFile());
		assertTrue(new File(war, "WEB-INF/classes/com/example/shop/Hello.class").isFile());
		// Unlike the admin-home layout, this call places contribution files under
		// work/system/<name> of the given work folder.
		assertTrue(new File(work, "work/system/shop/META-INF/MANIFEST.MF").isFile());
	}

	@Test
	public void embeddedDirModeDeploysTheEcdBeforeItsEpd() throws Exception {
		File home = tmp.newFolder("server-home");
		File war = embeddedWar(home);
		File dir = tmp.newFolder("packages");
		// The packages folder made just above is what lets pkg write into it.
		pkg("packages/demo.ecd", "shop.jar", jar("shop", null, false));
		pkg("packages/demo.epd", "shop.jar", jar("shop", null, true));

		EmbeddedOfflineDeployerMain.main(new String[] { "2", dir.getPath(), war.getPath() });
		// The patch-name header can only be in this manifest if the epd was applied after the
		// ecd's unpatched copy.
		assertTrue(new String(Files.readAllBytes(new File(home, "work/system/shop/META-INF/MANIFEST.MF").toPath()), "UTF-8")
				.contains("patch-name: fix"));
	}

	/**
	 * A copy of the shipped war whose web.xml names home, a copy of the shipped server home; the
	 * deployer helper, which init binds to one war only, is made anew.
	 */
	private File embeddedWar(File home) throws Exception {
		File war = tmp.newFolder("war");
		FileUtils.copyDirectory(new File("war"), war);
		FileUtils.copyDirectory(new File("server-home"), home);
		// Each replace only matches the exact text between > and <, so both placeholders must
		// appear in the copied web.xml in that form.
		String webXml = new String(Files.readAllBytes(new File(war, "WEB-INF/web.xml").toPath()), "UTF-8")
				.replace(">server-home<", ">" + home.getPath() + "<").replace(">server-home/work<", ">" + tmp.newFolder("work").getPath() + "<");
		Files.write(new File(war, "WEB-INF/web.xml").toPath(), webXml.getBytes("UTF-8"));
		EmbeddedSystemCache.clear();
		ServerContext.clear();
		// Setting the static instance field to null makes getInstance build a fresh helper for
		// this war.
		Field helper = EmbeddedContributionDeployerHelper.class.getDeclaredField("instance");
		helper.setAccessible(true);
		helper.set(null, null);
		return war;
	}

	@Test
	public void ecdIntoEmbeddedWar() throws Exception {
		File home = tmp.newFolder("server-home");
		File war = embeddedWar(home);

		EmbeddedContributionDeployerHelper helper = EmbeddedContributionDeployerHelper.getInstance();
		helper.init(war.getPath());
		helper.deployEcdOffline(pkg("demo.ecd", "base.jar", jar("base", null, false), "shop.jar", jar("shop", "base", false)).getPath(), true);

		assertTrue(new File(war, "shop/index.jsp").isFile());
		assertTrue(new File(home, "work/system/shop/META-INF/MANIFEST.MF").isFile());
		try (ZipFile classes = new ZipFile(new File(war, "WEB-INF/lib/peldelia-embedded.jar"))) {
			// Classes of base are expected inside the jar under WEB-INF/lib, not as loose files
			// under WEB-INF/classes.
			assertTrue(classes.getEntry("com/example/base/Hello.class") != null);
		}
		assertTrue(new String(Files.readAllBytes(new File(home, "config/deploy.xml").toPath()), "UTF-8").contains("\"shop\""));
	}

	@Test
	public void ecdUndeploySkipsAnUnknownNameAndKeepsAContributionNamedAfterIt() throws Exception {
		File home = adminHome();
		// cart_box is named to start with cart_, so undeploying cart tests that names are matched
		// whole.
		ContributionHelper.deployContributionsOffline("demo", pkg("cart.ecd", "cart.jar", jar("cart", null, false),
				"cart_box.jar", jar("cart_box", null, false)).getPath(), false);
		// Passing the unknown name nosuch must not stop the undeploy of cart.
		ContributionHelper.undeployContributionsOffline("demo", new String[] { "cart", "nosuch" }, false);
		try {
			// Confirms nosuch really is unknown to the server, so the undeploy above skipped it
			// rather than finding it.
			ContributionManager.listDependentContributions(DomainManager.getCurrentServer(), "demo", "nosuch");
			fail("listed the dependences of an unknown contribution");
		} catch (ResourceNotFoundException expected) {
			// contribution nosuch
		}
		// cart_box survives even though its jar name starts with cart_.
		assertTrue(new File(home, "domain/servers/localserver/applications/demo/repositories/user/cart_box_1.0.0.jar").isFile());
		assertFalse(new File(home, "working/demo/work/user/cart").exists());
		assertFalse(new String(Files.readAllBytes(new File(home, "config/deploy.xml").toPath()), "UTF-8").contains("\"cart\""));
	}
}
