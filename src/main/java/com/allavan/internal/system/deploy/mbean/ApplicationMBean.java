/*
 * Lists the operations a JMX client may call on a server: contribution lookup, deploy and
 * undeploy, licence files, config and log paths, browsing a contribution's packages, domain state
 * and product info. Application implements each one by delegating to the helpers and managers of
 * the server it runs on.
 */
package com.allavan.internal.system.deploy.mbean;

import com.allavan.internal.system.deploy.ContributionModel;
import com.allavan.internal.system.domain.DomainModel;
import com.allavan.system.ProductInfo;
import com.allavan.system.license.LicenseModel;
import com.peldelia.system.impl.deploy.hot.HotUpdateEvent;

import java.util.Date;

/**
 * The management interface of {@link Application}, registered as ApplicationManagementMBean.
 */
public interface ApplicationMBean {

	ContributionModel findContribution(String contributionName);

	ContributionModel[] listSystemContributions();

	ContributionModel[] listUserContributions();

	BaseOprStatus undeployContributions(String[] contributionNames);

	/**
	 * The path is one on the admin server; failure comes back in the returned status rather than
	 * as an exception.
	 */
	AppOprStatusModel deployFromGovernor(String zipFilePath);

	void deleteLicense(String licenseFilename);

	LicenseModel[] listLicenses();

	void restoreLicense(String licenseFilename);

	void updateLicense(byte[] licenseData);

	boolean validateLicense(byte[] licenseData);

	String viewLicense(String licenseFilename);

	String getLicenseFilePath(String licenseFilename);

	String getApplicationConfig();

	String getApplicationConfig(String clusterName);

	void setSynchronized(String serverName, boolean isSynchronized);

	int getHttpPort();

	String[] listLogFiles();

	String[] listPackages(String contributionName, String extName);

	/**
	 * packageName is dotted, and extName may be given with or without its leading dot.
	 */
	String[] listFileNamesInPackage(String contributionName, String packageName, String extName);

	void hotUpdate(HotUpdateEvent event);

	DomainModel getDomain();

	void destoryDomain();

	void updateDomain(DomainModel domain);

	Date getStartupTime();

	void setServerActive(String serverName, boolean isActive, Date time);

	ProductInfo getProductInfo();
}
