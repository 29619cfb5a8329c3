/*
 * Drives LocalMethodCaller with an IPortableInput that names Integer.parseInt by class name,
 * method name and parameter types, with target and target class left null, and checks the
 * IPortableResult for a good and a bad number.
 */
package com.peldelia.ext.system.method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allavan.system.method.IPortableInput;
import com.allavan.system.method.IPortableResult;

import org.junit.Test;

public class LocalMethodCallerTest {

	@SuppressWarnings("serial")
	private static IPortableInput parseInt(final String text) {
		return new IPortableInput() {
			public Object getTarget() {
				return null;
			}

			public Object[] getArguments() {
				return new Object[] { text };
			}

			public Class<?> getTargetClass() {
				return null;
			}

			public String getTargetClassName() {
				return "java.lang.Integer";
			}

			public String getMethodName() {
				return "parseInt";
			}

			public Class<?>[] getParamTypes() {
				return new Class[] { String.class };
			}
		};
	}

	@Test
	public void theResultGivesTheValueOrTheExceptionAndTheArguments() throws Exception {
		IPortableResult<Integer> ok = LocalMethodCaller.getInstance().call(parseInt("42"));
		assertEquals(Integer.valueOf(42), ok.getValue());
		assertEquals("42", ok.getArguments()[0]);
		IPortableResult<Integer> failed = LocalMethodCaller.getInstance().call(parseInt("x"));
		// A bad number does not throw out of call; the result carries an exception whose cause is
		// the NumberFormatException from parseInt.
		assertTrue(failed.getException().getCause() instanceof NumberFormatException);
	}
}
