/*
 * Checks that ApplicationModel.clone copies deeply. The copy gets a changed contribution version,
 * a cleared contribution list and an added module, yet the original keeps one contribution at
 * version 1.0 and no modules. The creation time is carried over unchanged.
 */
package com.allavan.system.application.mbean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class ApplicationModelTest {

	@Test
	public void cloneIsDeep() {
		ApplicationModel app = new ApplicationModel("app1");
		ContributionModel con = new ContributionModel("com.foo.core");
		con.setCurrentVersion("1.0");
		app.addContribution(con);

		ApplicationModel copy = (ApplicationModel) app.clone();
		copy.getContribution("com.foo.core").setCurrentVersion("2.0");
		copy.getContributions().clear();
		copy.getModules().add(new com.peldelia.ext.system.config.Module("EOS", "foo", "Foo"));

		assertEquals(1, app.getContributions().size());
		assertEquals("1.0", app.getContribution("com.foo.core").getCurrentVersion());
		assertEquals(0, app.getModules().size());
		assertEquals(app.getCreateTime(), copy.getCreateTime());
		assertNotSame(app, copy);
	}
}
