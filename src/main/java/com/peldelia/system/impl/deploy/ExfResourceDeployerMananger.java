/*
 * Keeps a lazily built map from exf type to deployer instance and hands each deploy call to the
 * deployer for its type. getDeployers reads every copy of the properties resource visible to this
 * class's loader. It creates each named class through its no-arg constructor and caches the map in
 * a static field under the class lock. destroy clears the map so the next call rebuilds it. deploy
 * takes no lock and treats a missing deployer as nothing to do; a null result, an unsuccessful
 * result or any throwable makes it call rollback with the same context.
 */
package com.peldelia.system.impl.deploy;

import com.allavan.system.deploy.ExfResourceDeployContext;
import com.allavan.system.deploy.ExfResourceDeployResult;
import com.allavan.system.deploy.IExfResourceDeployer;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The exf resource deployers by exf type. They are named in the class path resources
 * META-INF/exfResourceDeployer.properties (exf type = IExfResourceDeployer class), read on first
 * use, like META-INF/folderDeploy.properties.
 */
public class ExfResourceDeployerMananger {

	private static final String DEPLOYERS_RESOURCE = "META-INF/exfResourceDeployer.properties";

	private static Logger log = LogFactory.getLogger(ExfResourceDeployerMananger.class);

	/**
	 * Null until the first getDeployers call and again after destroy; otherwise the
	 * type-to-deployer map, which may be empty or partial when reading failed.
	 */
	private static Map<String, IExfResourceDeployer> deployers;

	/**
	 * Deploys the exf files of one exf type, and rolls back when the deployer fails.
	 * 
	 * @param exfType the exf type
	 * @param context the files and dirs of this type
	 */
	public static void deploy(String exfType, ExfResourceDeployContext context) {
		IExfResourceDeployer deployer = getDeployers().get(exfType);
		if (deployer == null) {
			log.debug("No exf resource deployer for exf type " + exfType);
			return;
		}
		try {
			ExfResourceDeployResult result = deployer.deploy(context);
			// A deployer returning null counts as a failure, as does a result whose isSuccess is
			// false.
			if (result == null || !result.isSuccess()) {
				log.error("Failed to deploy exf resources of type " + exfType + ": "
						+ (result == null ? null : result.getExceptions()));
				// This call sits inside the try, so if rollback itself throws, the catch below
				// logs it and calls rollback a second time.
				deployer.rollback(context);
			}
		} catch (Throwable t) {
			log.error("Error occurs when deploying exf resources of type " + exfType, t);
			// Here rollback is outside any try, so its own exception reaches the caller of deploy.
			deployer.rollback(context);
		}
	}

	/**
	 * Releases the deployers; the next deploy reads them again.
	 */
	public static synchronized void destroy() {
		deployers = null;
	}

	private static synchronized Map<String, IExfResourceDeployer> getDeployers() {
		if (deployers == null) {
			// The map is stored before it is filled, so when reading fails midway the partial map
			// is kept and not read again until destroy.
			deployers = new HashMap<String, IExfResourceDeployer>();
			ClassLoader loader = ExfResourceDeployerMananger.class.getClassLoader();
			try {
				Enumeration<URL> urls = loader.getResources(DEPLOYERS_RESOURCE);
				while (urls.hasMoreElements()) {
					URL url = urls.nextElement();
					Properties props = new Properties();
					InputStream in = url.openStream();
					try {
						props.load(in);
					} finally {
						in.close();
					}
					// A type in a later resource replaces the same type from an earlier one, as
					// put overwrites; the order is that of getResources.
					for (String type : props.stringPropertyNames()) {
						try {
							deployers.put(type, (IExfResourceDeployer) loader.loadClass(
									props.getProperty(type).trim()).getDeclaredConstructor().newInstance());
						} catch (Throwable t) {
							log.error("Cannot create the exf resource deployer of type " + type, t);
						}
					}
				}
			} catch (Throwable t) {
				log.error("Cannot read " + DEPLOYERS_RESOURCE, t);
			}
		}
		return deployers;
	}
}
