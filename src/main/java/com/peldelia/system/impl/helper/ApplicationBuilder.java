/*
 * Lays out, packages and tracks applications for a server or a group target, working from the base
 * directory under eosHome. Every app path hangs off getTargetHome(target), which gives
 * applications/<app>, then config or repositories below it. Ant Copy tasks create the app's
 * repository directory from base/template.app, replacing the eosapp_name token. Export methods zip
 * app content with a freshly written deploy.xml that checkAppZip and unpackAppZipToRepository
 * later expect. Deployables are built in two steps: createBaseEarOrWar lays out an exploded ear or
 * war, then createEarFile or createWarFile packs it. The static helpers keep per-server web-module
 * entries in deploy_opr.xml.
 */
package com.peldelia.system.impl.helper;

import com.allavan.system.TargetEnv;
import com.allavan.system.application.mbean.ApplicationModel;
import com.allavan.system.application.mbean.ContributionModel;
import com.allavan.system.exception.CommonException;
import com.allavan.system.exception.ResourceNotFoundException;
import com.allavan.system.group.mbean.GroupModel;
import com.allavan.system.log.LogFactory;
import com.allavan.system.server.mbean.ServerModel;
import com.peldelia.ext.system.helper.FileHelper;
import com.peldelia.ext.system.helper.SystemHelper;
import com.peldelia.ext.system.helper.zip.EOSZipper;
import com.peldelia.ext.system.helper.zip.FileExcludeFilter;
import com.peldelia.ext.system.helper.zip.FileIncludeFilter;
import com.peldelia.ext.system.helper.zip.ZipEntryExcludeFilter;
import com.peldelia.system.impl.deploy.DomainManager;
import com.peldelia.system.impl.deploy.GroupDeployInfo;
import com.peldelia.system.impl.deploy.ServerDeployInfo;
import com.peldelia.system.impl.deploy.TargetDeployInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Ear;
import org.apache.tools.ant.taskdefs.Jar;
import org.apache.tools.ant.taskdefs.War;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.FilterSet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ApplicationBuilder extends TargetEnvBuilder {
  
  /**
   * Directory under each target home that holds one subdirectory per application; getAppsRootDir
   * appends it to getTargetHome.
   */
  public static final String APP_ROOT_DIR = "applications";
  /**
   * Template tree under base that createAppRepositoryDir copies into a new app home and that
   * supplies the user-local-config.xml copied by copyAndReplaceConfigFile.
   */
  public static final String TEMPLATE_APP_DIR="template.app";
  public static final String CONFIG_DIR="config";
  /**
   * Per-user config file in the template config dir; group repositories and config exports leave
   * it out.
   */
  public static final String LOCAL_CONFIG_FILE="user-local-config.xml";
  public static final String WORKING_ROOT_DIR="working";
  public static final String REPOSITORY_DIR="repositories";
  public static final String APP_WEB_MODULE_NAME="eos-web";
  public static final String SYSTEM_LIB_DIR="lib.sys";
  /**
   * Root of the per-server ear or war templates, chosen in getEarTemplateDir as
   * <servertype><version>.ear or .war.
   */
  public static final String TEMPLATE_EAR_ROOT_DIR="template.ear";	
  
  /**
   * Read from base/lib by getExcludesJars; its block format is parsed in getExcludesLists.
   */
  private static final String EXCLUED_JARS_CONFIG_FILE = "libs_excludes.inf";

  
  /**
   * Protected, so callers get instances from getInstance, which also sets eosHome before any path
   * method runs.
   */
  protected ApplicationBuilder( ) {
    log=LogFactory.getLogger(ApplicationBuilder.class);
  }
  /**
   * Return the ApplicationBuilder instance.
   * @param eosHome
   * @return
   */
  public static ApplicationBuilder getInstance(String eosHome){
    // A new builder is created on every call; nothing is cached, so each caller gets its own
    // eosHome setting.
    ApplicationBuilder builder=new ApplicationBuilder();
    builder.setEosHome(eosHome);
    return builder;
  }

  /**
   * Creates applications/<appName> under the target home and fills it from base/template.app in
   * two Ant copy passes.
   */
  public void createAppRepositoryDir( TargetEnv target, String appName) throws Exception{
    File targetDir=new File(getAppHomeDir(target,appName));
    FileHelper.mkdir(targetDir);
 
    Project prj=new Project();
    Copy copy=new Copy();
    copy.setProject(prj);
    copy.setTodir(targetDir);
    copy.setEncoding("UTF-8");
    FileSet fileSet=new FileSet();
    fileSet.setDir(new File(getEosHome()+"/"+"base"+"/"+TEMPLATE_APP_DIR));
    // Only XML files go through this first, filtered pass, where each eosapp_name token is
    // replaced by appName and the files are read as UTF-8.
    fileSet.setIncludes("**/*.xml");
    /*
     * If is group now, exclude user-local-config.xml in the copy set.
     */
    if(target.isGroup()){
      // A group's app repository gets no user-local-config.xml; copyAndReplaceConfigFile supplies
      // that file separately where one is needed.
      fileSet.setExcludes("**/"+LOCAL_CONFIG_FILE);
    }
    copy.addFileset(fileSet);
    
    /*
     * Set common filter, such as the app name
     */
    FilterSet filter=copy.createFilterSet();
    filter.addFilter("eosapp_name", appName);
    copy.execute();
    
    /*
     * Copy the rest files, binary files, such as the jpg,gif files.
     */
    copy=new Copy();
    copy.setProject(prj);
    copy.setTodir(targetDir);
    FileSet set=new FileSet();
    set.setDir(new File(getEosHome()+"/"+"base"+"/"+TEMPLATE_APP_DIR));
    set.setExcludes("**/*.xml");
    copy.addFileset(set);
    copy.execute();
  
  }
  
  public void copyAndReplaceConfigFile(String toDir,String appName) throws Exception{
    copyAndReplaceConfigFile(getEosHome(),toDir,appName);
  }
  /**
   * Copies only user-local-config.xml from the template config dir into toDir, replacing the
   * eosapp_name token, so toDir ends up with the one config file the group repository copy leaves
   * out.
   */
  public void copyAndReplaceConfigFile(String eosHome,String toDir,String appName) throws Exception{
    Project prj=new Project();
    Copy copy=new Copy();
    copy.setProject(prj);
    copy.setTodir(new File(toDir));
    copy.setEncoding("UTF-8");
    FileSet fileSet=new FileSet();
    fileSet.setDir(new File(eosHome+"/"+"base"+"/"+TEMPLATE_APP_DIR+"/"+CONFIG_DIR));
    fileSet.setIncludes(LOCAL_CONFIG_FILE);
    copy.addFileset(fileSet);
    /*
     * Set common filter, such as the app name
     */
    FilterSet filter=copy.createFilterSet();
    filter.addFilter("eosapp_name", appName);
    copy.execute();  
  }
  
  public void createAppWorkingDir(String appName){
    createAppWorkingDir(getEosHome(),appName);
  }
  /**
   * Creates the working layout working/<appName>/work/user, work/system, logs and config under the
   * given eosHome; the one-argument overload uses this builder's eosHome.
   */
  public void createAppWorkingDir(String eosHome,String appName){
    FileHelper.mkdir(eosHome+"/"+WORKING_ROOT_DIR+"/"+appName+"/work/user");
    FileHelper.mkdir(eosHome+"/"+WORKING_ROOT_DIR+"/"+appName+"/work/system");
    FileHelper.mkdir(eosHome+"/"+WORKING_ROOT_DIR+"/"+appName+"/logs");
    FileHelper.mkdir(eosHome+"/"+WORKING_ROOT_DIR+"/"+appName+"/"+CONFIG_DIR);
  }
  public void deleteAppWorkingDir(String appName){
    // The path comes from SystemHelper, not from getAppWorkingDir here, so removeAppWorkingDir
    // below builds the same kind of path itself from getEosHome.
    String workingDir = SystemHelper.getInstance().getAppWorkingDir(appName);
    FileHelper.rmdirCascade(workingDir);
  }
  public String getAppWorkingDir(String appName){
    return getEosHome()+"/"+WORKING_ROOT_DIR+"/"+appName;
  }
  
  public void removeAppRepositoryDir( TargetEnv target, String appName){
    FileHelper.rmdirCascade(getAppHomeDir(target,appName));
  }
  public void removeAppWorkingDir( String appName){
    FileHelper.rmdirCascade(getEosHome()+"/"+WORKING_ROOT_DIR+"/"+appName);
  }
     
  /**
   * Writes to the system temp dir with the base name <appName><currentTimeMillis>; no dot is
   * present, so ".zip" is appended by the overload.
   */
  public String exportAppWithCurrentVersion(TargetEnv target,ApplicationModel app) throws Exception{
    String toDir=SystemHelper.getInstance().getTempDir();
    return exportAppWithCurrentVersion(target,app,toDir,app.getName()+System.currentTimeMillis());
  }
  
  /**
   * Packs the whole app home plus a generated deploy.xml; the deploy.xml sits at the zip root,
   * which is what checkAppZip looks for.
   */
  public String exportAppToZip(TargetEnv target,ApplicationModel  app,String toDir,String filename) throws Exception{
    File toDirfile=new File(toDir);
    if(!toDirfile.exists()){
      FileHelper.mkdir(toDirfile);
    }
    // The extension is added only when the name has no dot at all, so "crm" becomes "crm.zip"
    // while "crm.v1" is kept as given.
    if(filename.indexOf(".")==-1){
      filename=filename+".zip";
    }
    String zipFileName=toDir+"/"+filename;
    // Entries are taken relative to the apps root, so every file keeps the <appName>/ prefix that
    // unpackAppZipToRepository needs when extracting back into an apps root.
    EOSZipper.zip(getAppsRootDir(target),zipFileName,new FileIncludeFilter(new File(getAppsRootDir(target)),app.getName()+"/*","*"),null,false);

    
    /*
     * Pack the deploy.xml to zip.
     */
    TargetDeployInfo newTargetInfo = null;
    if(target.isGroup()){
      // deploy.xml is written for the kind of target being exported, group or server, and lists
      // only this app.
      newTargetInfo=new GroupDeployInfo(target.getName(),toDir);
    }else{
      newTargetInfo=new ServerDeployInfo(target.getName(),toDir);
    }
    newTargetInfo.addApplication(app);
    // persist writes deploy.xml into toDir, the same folder as the zip; the next zip call passes
    // true where the first passed false, and reads it from there.
    newTargetInfo.persist(false);
    try{
    EOSZipper.zip(toDir,zipFileName,new FileIncludeFilter(new File(toDir),"/","deploy.xml"),null,true);
    }catch(Exception e){
      throw e;
    }finally{
      // The temporary deploy.xml is deleted whether or not zipping succeeded, so toDir keeps only
      // the zip; the catch rethrows unchanged.
      new File(toDir+"/deploy.xml").delete();
    }
    return zipFileName;    
  }
  
  /**
   * Zips only the eos-web module from the contributions repository dir, keeping the eos-web/
   * prefix on each entry; no deploy.xml is added.
   */
  public String exportAppWebToZip(TargetEnv target,String appName,String toDir,String filename) throws Exception{
    File toDirfile=new File(toDir);
    if(!toDirfile.exists()){
      FileHelper.mkdir(toDirfile);
    }
    if(filename.indexOf(".")==-1){
      filename=filename+".zip";
    }
    String zipFileName=toDir+"/"+filename;
    
    // Add the web module repository
    String fromDir=SystemHelper.getInstance().getContributionsRepositoryDir(target, appName);
    EOSZipper.zip(fromDir,zipFileName,new FileIncludeFilter(new File(fromDir),APP_WEB_MODULE_NAME+"/*","*"),null,false);
    
    return zipFileName;    
  }  
  
  
  /**
   * Exports a lighter package than exportAppToZip: the config dir, repositories/eos-web,
   * repositories/lib.sys and, for each contribution, only the jars of its current versions, then
   * deploy.xml.
   */
  public String exportAppWithCurrentVersion(TargetEnv target,ApplicationModel  app,String toDir,String filename) throws Exception{
    File toDirfile=new File(toDir);
    if(!toDirfile.exists()){
      FileHelper.mkdir(toDirfile);
    }
    if(filename.indexOf(".")==-1){
      filename=filename+".zip";
    }
    String zipFileName=toDir+"/"+filename;
    
    String appName=app.getName();
    // appPath is the app home and is passed to ContributionBuilder to find which versions are
    // current.
    String appPath=getAppHomeDir(target,appName);
    
    /*
     * Pack the config dir, the 'repositories/eos-web' dir and the system libs into the zip file.
     */
    String fromDir=getAppsRootDir(target);
    // All three filters are relative to the apps root, so entries look like <appName>/config/...,
    // <appName>/repositories/eos-web/... and <appName>/repositories/lib.sys/....
    FileIncludeFilter filters[]=new FileIncludeFilter[3];
    // Add the app config dir.
    filters[0]=new FileIncludeFilter(new File(fromDir),appName+"/config/*","*");
    // Add the web module repository
    filters[1]=new FileIncludeFilter(new File(fromDir),appName+"/"+REPOSITORY_DIR+"/"+APP_WEB_MODULE_NAME+"/*","*");
    // Add the lib.sys
    filters[2]=new FileIncludeFilter(new File(fromDir),appName+"/"+REPOSITORY_DIR+"/"+SYSTEM_LIB_DIR+"/*","*");
    EOSZipper.zip(fromDir,zipFileName,filters,null,false);
    
    
    /*
     * Add the application's contributions with current version. 
     */
    
    List<ContributionModel> allcons=app.getContributions();
    List<FileIncludeFilter> filterList=new ArrayList<FileIncludeFilter>();
    for (ContributionModel con : allcons) {
      ContributionBuilder builder=ContributionBuilder.getInstance(getEosHome());
      // A contribution named "order" whose current versions are ["1.0","1.1"] yields two filters
      // matching order_1.0.jar and order_1.1.jar anywhere under <appName>/.
      String[] versions=builder.listCurrentVersions(appPath,appName, con);
      for (int i = 0; i < versions.length; i++) {
        filterList.add(new FileIncludeFilter(new File(fromDir),appName+"/*",con.getName()+"_"+versions[i]+".jar"));
      }      
    }
    // Add the current versions
    FileIncludeFilter filters2[]=new FileIncludeFilter[filterList.size()];
    filterList.toArray(filters2);
    // With no contributions or no current versions this passes an empty filter array; like the
    // deploy.xml call below it passes true where the first zip call passed false.
    EOSZipper.zip(fromDir,zipFileName,filters2,null,true);
    
    /*
     * Pack the deploy.xml to zip.
     */
    TargetDeployInfo newTargetInfo = null;

    // Unlike exportAppToZip, this always writes a ServerDeployInfo, even when the target is a
    // group.
    newTargetInfo=new ServerDeployInfo(target.getName(),toDir);

    newTargetInfo.addApplication(app);
    newTargetInfo.persist(false);
    try{
      EOSZipper.zip(toDir,zipFileName,new FileIncludeFilter(new File(toDir),"/","deploy.xml"),null,true);
    }catch(Exception e){
      throw e;
      }finally{
      new File(toDir+"/deploy.xml").delete();
    }
    return zipFileName;
  }  
  
  /**
   * Zips the files in the app's config dir matching *.*, leaving out user-local-config.xml, and
   * returns the zip path; zip errors come back as CommonException.
   */
  public String exportAppConfigToZip(TargetEnv target,String appName,String toDir,String filename) {
    File toDirfile=new File(toDir);
    if(!toDirfile.exists()){
      FileHelper.mkdir(toDirfile);
    }
    if(filename.indexOf(".")==-1){
      filename=filename+".zip";
    }
    String zipFileName=toDir+"/"+filename;
    /*
     * A server in a group uses the group's app config.
     */
    TargetEnv actualTarget=target;
    // A server with a group name reads config from the group's app home; a server whose
    // getGroupName() is null uses its own app home.
    if(!target.isGroup()){
    	ServerModel server=(ServerModel)target;
		if (server.getGroupName() != null) {
    		GroupModel group = DomainManager.getGroup(server.getGroupName());
    		if(group==null){
    			// A server naming a group that DomainManager cannot find fails here with
    			// ResourceNotFoundException before any zip is written.
    			throw new ResourceNotFoundException("group",server.getGroupName());
    		}
    		actualTarget= group;
		}
    }
    String fromDir=getAppHomeDir(actualTarget,appName);
    try{
      EOSZipper.zip(fromDir,zipFileName,new FileIncludeFilter(new File(fromDir),"config/*","*.*"),new FileExcludeFilter(new File(fromDir),"config",LOCAL_CONFIG_FILE),false);
    } catch(Exception e){
      throw new CommonException("Zip to "+zipFileName+"from dir "+fromDir+" fails.",e);  
    }
    return zipFileName;
  }
  
  public void unpackAppZipToRepository(TargetEnv target,String appZipfilePath) {
    /*
     * Make sure the deploy.xml would not be coppied to the repository.
     */
    ZipEntryExcludeFilter excludes=new ZipEntryExcludeFilter("/","deploy.xml");
    // Extracts into the apps root, so entries such as crm/config/x.xml land in the crm app home;
    // run checkAppZip first to confirm that layout.
    FileHelper.extractFromZipToDir(appZipfilePath,getAppsRootDir(target),null,excludes);
  }
  
  /**
   * Returns the app name when the zip has a deploy.xml at its root, a top-level app entry,
   * something under a config dir and something under a repositories dir; otherwise returns null.
   */
  public static String checkAppZip(String appZipPath) throws IOException{
    boolean hasApp=false, hasConfig=false, hasRepositories=false,hasDeployXml=false;
    String  appName=null;
    ZipFile zip = new ZipFile(appZipPath);
    Enumeration entries = zip.entries();
    while (entries.hasMoreElements()){
      ZipEntry entry=(ZipEntry)entries.nextElement();
      String name=entry.getName();
      // Only an entry named exactly deploy.xml, at the root, counts; each matched entry sets one
      // flag and skips to the next entry.
      if(!hasDeployXml && !entry.isDirectory() && name.equals("deploy.xml")){
        hasDeployXml=true;
        continue;
      }
      if(!hasApp && !entry.isDirectory() && name.length()>1){
        // For the file entry "crm/config/a.xml" the first slash after index 0 is at 3, so the app
        // name becomes "crm"; this entry then sets no other flag.
        int pos=name.indexOf("/",1);
        if(pos>0){
          hasApp=true;
          appName=name.substring(0,pos);          
          continue;
        }        
      }
      // A directory entry such as "crm/", whose only slash is its last character, also sets the
      // app name, here "crm".
      if(!hasApp && entry.isDirectory() && name.indexOf("/")==name.length()-1){
        hasApp=true;
        appName=name.substring(0,name.length()-1);
        continue;
      }
      // Config and repositories are matched by "/config/" or "/repositories/" anywhere in the
      // path, not checked against the app name found above.
      if(!hasConfig && !entry.isDirectory() && name.indexOf("/"+CONFIG_DIR+"/")!=-1){
          hasConfig=true;
          continue;
      }
      if(!hasConfig && entry.isDirectory() && name.endsWith("/"+CONFIG_DIR+"/")){
          hasConfig=true;
          continue;
      }
      if(!hasRepositories && !entry.isDirectory() && name.indexOf("/"+REPOSITORY_DIR+"/")!=-1){
        hasRepositories=true;
        continue;
      }
      if(!hasRepositories && entry.isDirectory() && name.endsWith("/"+REPOSITORY_DIR+"/")){
        hasRepositories=true;
        continue;
      }
      // The loop stops early only when an entry misses every test above after all four flags are
      // set; otherwise it runs to the last entry.
      if(hasApp && hasConfig && hasDeployXml && hasRepositories){
        break;
      }
    }
    zip.close();
    if(hasApp && hasConfig && hasDeployXml && hasRepositories){
      return appName;
    }
    return null;
  }
  
  public String getAppTemplateDir() {
    return getBaseDir()+"/"+TEMPLATE_APP_DIR;
  }
  
  public String getEarTemplateRootDir() {
    return getBaseDir()+"/"+TEMPLATE_EAR_ROOT_DIR;
  }
  
  public String getExtensionEarTemplateRootDir() {
    return getBaseDir() +"/extension/" +TEMPLATE_EAR_ROOT_DIR;
  }  
  
  /**
   * Returns the template dir for the server, preferring the extension template dir if it exists.
   * @param serverType
   * @param serverVersion
   * @return
   */
  public String getEarTemplateDir(String serverType,String serverVersion) {
    String ext=null;
    if(serverType.toLowerCase().startsWith("tomcat")){
      ext=".war";
    }
    else{
      ext=".ear";
    }
    String extEarTemplateDir=getExtensionEarTemplateRootDir()+"/"+serverType.toLowerCase()+serverVersion+ext;
    if(new File(extEarTemplateDir).exists()){
      return extEarTemplateDir;
    }
    return getEarTemplateRootDir()+"/"+serverType.toLowerCase()+serverVersion+ext;
  }
  
  public String getAppsRootDir( TargetEnv target){
    return getTargetHome(target)+"/"+APP_ROOT_DIR;
  }
  
  public String getAppHomeDir( TargetEnv target, String appName){
    return getAppsRootDir(target)+"/"+appName;
  }
  
  /**
   * Looks the server up by name in DomainManager and builds the same applications/<appName> path
   * as the TargetEnv overload.
   */
  public String getAppHomeDir( String serverName, String appName){
	TargetEnv target=DomainManager.getServer(serverName);
	return getAppsRootDir(target)+"/"+appName;
  }
  
  public String getAppConfigDir( TargetEnv target, String appName){
    return getAppHomeDir(target,appName)+"/"+CONFIG_DIR;
  }
  
  public String getAppRepositoryDir( TargetEnv target, String appName){
    return getAppHomeDir(target,appName)+"/"+REPOSITORY_DIR;
  }
  
  protected String getAppRepositoryDir( String serverName, String appName){
	    return getAppHomeDir(serverName,appName)+"/"+REPOSITORY_DIR;
  }
  

  
  /**
   * Expects an exploded ear from createBaseEarOrWar in earDir: it packs <earDir>/<appName>.war
   * into a temp dir, then builds the ear in toDir, and removes the temp dir afterwards.
   */
  public synchronized String createEarFile(String toDir,String earDir,String appName)throws Exception{
    File dir=new File(toDir);
	 if(!dir.exists()){
	   dir.mkdirs();
	 }
	// The temp dir name ends in currentTimeMillis; the method is synchronized, but only on this
	// builder, and getInstance hands out a new builder each call.
	String tmpPath = SystemHelper.getInstance(getEosHome()).getTempDir() + "/tmpwar" + System.currentTimeMillis();
	FileHelper.mkdir(tmpPath);
	String warTmpFile = war(appName,earDir,tmpPath,true);
	// The ear gets the packed war file, not the exploded war directory, which ear() leaves out of
	// its file set.
	String earPath = ear(toDir,appName,earDir,warTmpFile);
	FileHelper.rmdirCascade(tmpPath);
    return earPath;
  }
  
  /**
   * For a war layout such as Tomcat's, warDir is itself the war root, so inEar is false and the
   * war is written straight into toDir.
   */
  public synchronized String createWarFile(String toDir,String warDir,String appName)throws Exception{
    return war(appName,warDir,toDir,false);
  }
  
  /**
   * Creates the ear (or war for tomcat) dir from the template.
   * @param toDir 
   * @param serverType
   * @param serverVersion
   * @param appName
   * @return the complete ear dir path
   * @throws Exception 
   */
  public synchronized String createBaseEarOrWar(String toDir,String serverType,String serverVersion,String appName)throws Exception{
    // Builds the exploded deployable under toDir and returns its path; createEarFile or
    // createWarFile later packs that path.
    File dir=new File(toDir);
    if (!dir.exists()) {
      dir.mkdirs();
    }
    if(serverVersion==null){
    	// A null version becomes empty, so the template name is just the type plus extension, for
    	// example tomcat.war.
    	serverVersion = "";
    }
    
    String earDir = createEarDir(toDir,serverType,appName);
    
    Properties properties = new Properties();
    // eosapp_name is the only token set here; copyTemplateAppAndReplace adds every key in
    // properties as a filter.
    properties.setProperty ("eosapp_name",appName);
    
    copyTemplateAppAndReplace(serverType,serverVersion,appName, earDir, properties);
    return earDir;
  }
  
  /**
   * Creates the empty ear (or war for tomcat) dir under toDir.
   * @param toDir 
   * @param serverType
   * @param appName
   */
  protected String createEarDir(String toDir,String serverType,String appName){
    File dir=new File(toDir);
    if(!dir.exists()){
      dir.mkdirs();
    }
    
    String ext=".ear";
    if(serverType.toLowerCase().startsWith("tomcat")){
      ext=".war";
    }
    String returnDirPath=toDir+"/"+appName+ext;
    FileHelper.mkdir(returnDirPath);
    return returnDirPath;
  }
    
  /**
   * 
   * @param serverType
   * @param serverVersion
   * @param appName
   * @param earDir 
   * @param properties
   * @throws Exception
   */
  protected void copyTemplateAppAndReplace(String serverType,String serverVersion,String appName, String earDir, Properties properties) throws Exception {
   
    // A type starting with "tomcat" gets a single war: the template is copied straight in as the
    // war root and no EJB jar is built.
    boolean copyWarOnly=false;
    boolean hasEjb=true;
    if(serverType.toLowerCase().startsWith("tomcat")){
      copyWarOnly=true;
      hasEjb=false;
    }
    String tmplateEarDir=getEarTemplateDir(serverType,serverVersion);
    
    /*
     * 1 copy the template to the ear dir
     * 2 rename to defaultApp.war to eosapp_name.war
     * 3 copy the eos-web to the war dir
     * 4 build the eos access ejb jar
     * 5 copy other jars
     */
    
    Project prj=new Project();
    Copy copy=new Copy();
    copy.setProject(prj);
    copy.setTodir(new File(earDir));
    copy.setEncoding("UTF-8");
    copy.setOverwrite(true);
    FileSet set=new FileSet();
    set.setDir(new File(tmplateEarDir));
    // These XML and XMI files are copied as UTF-8 with every properties key replaced as an Ant
    // filter token; overwrite lets an existing dir be rebuilt.
    set.setIncludes("**/*.xml");
    set.setIncludes("**/*.xmi");
    copy.addFileset(set);
    
    /*
     * Set common filter, such as the app name
     */
    FilterSet filter=copy.createFilterSet();
    for(Enumeration keys=properties.keys();keys.hasMoreElements();){
      String key=(String)keys.nextElement();
      String value=properties.getProperty(key);
      filter.addFilter(key, value);
    }
    copy.execute();    

    /*
     * Copy the remaining template files without filtering.
     */
    FileHelper.copyFilesToDir(tmplateEarDir, earDir, true, true,null,"**/*.xml **/*.xmi");
    
    String warDir=earDir;
    if(!copyWarOnly){
      warDir=earDir+"/"+appName+".war";
      // In the ear layout the template's defaultApp.war dir is renamed to <appName>.war; if the
      // rename fails the build stops with an exception.
      boolean done=new File(earDir+"/defaultApp.war").renameTo(new File(warDir));
      if(!done){
        log.error(earDir+"/defaultApp.war cann't be renamed to "+warDir);
        throw new Exception(earDir+"/defaultApp.war cann't be renamed to "+warDir);
      }
    }
    
    copy=new Copy();
    copy.setProject(prj);
    copy.setTodir(new File(warDir));
    copy.setOverwrite(true);
    set=new FileSet();
    // The base eos-web module is laid over the war root, replacing template files of the same
    // name.
    set.setDir(new File(getBaseDir() +"/" +APP_WEB_MODULE_NAME));
    set.setIncludes("**/**");
    copy.addFileset(set);
    copy.execute();  
    log.debug("copy files from "+getBaseDir() +"/" +APP_WEB_MODULE_NAME+" to "+warDir);
    
    
    if(hasEjb){
      /*
       * Build eos-access-ejb.jar
       */
      
      Jar jar=new Jar();
      jar.setEncoding(System.getProperty("file.encoding"));
      jar.setProject(prj);
      jar.setDestFile(new File(earDir+"/eos-access-ejb.jar"));
      FileSet fsclass=new FileSet();
      fsclass.setProject(prj);
      fsclass.setDir(new File(getBaseDir()+"/lib/eos-access-ejb"));
      fsclass.setIncludes("**/**");
      fsclass.setExcludes("**/CVS");
      jar.addFileset(fsclass);
      
      
      // The filtered descriptors are staged in a temp dir so the jar can take them with a
      // META-INF/ prefix; that dir is removed once the jar is built.
      String tmpDir=SystemHelper.getInstance().getTempDir()+"/"+System.currentTimeMillis();
      FileHelper.mkdir(tmpDir+"/META-INF");
      
        
      Copy copyxml=new Copy();
      copyxml.setProject(prj);
      copyxml.setTodir(new File(tmpDir+"/META-INF"));
      
      
      FileSet fsxml=new FileSet();
      fsxml.setProject(prj);
      fsxml.setDir(new File(getEarTemplateDir(serverType,serverVersion)+"/eos-access-ejb"));
      fsxml.setIncludes("**/*.xml,**/*.xmi");
      copyxml.addFileset(fsxml);
      
      /*
       * Set common filter, such as the app name
       */
      FilterSet filter2=copyxml.createFilterSet();
      for(Enumeration keys=properties.keys();keys.hasMoreElements();){
        String key=(String)keys.nextElement();
        String value=properties.getProperty(key);
        filter2.addFilter(key, value);
      }
      
      copyxml.execute();
      
      fsxml=new FileSet();
      fsxml.setProject(prj);
      fsxml.setDir(new File(tmpDir));
      fsxml.setIncludes("**/*.xml,**/*.xmi");
      jar.addFileset(fsxml);
      
      
      jar.execute();
      FileHelper.rmdirCascade(tmpDir);
      // The template's eos-access-ejb dir, copied into the ear above, is deleted because its
      // contents are now inside eos-access-ejb.jar.
      FileHelper.rmdirCascade(earDir+"/eos-access-ejb");
      log.debug("eos-access-ejb.jar has built");
    }

    /*
     * Copy the jar in the eos lib dir
     */
    StringBuffer excludes=new StringBuffer();
    for (String exclude : getExcludesJars(serverType)){
      excludes.append("**/"+exclude);
      excludes.append(" ");
    }
    // Copies the eos jars from base/lib into WEB-INF/lib of the war root, minus the jar names
    // listed for this server type.
    FileHelper.copyFilesToDir(getBaseDir() +"/lib",warDir +"/WEB-INF/lib",false,true,"eos/*.jar",excludes.toString());
    log.debug("copy eos jar from "+"base/lib/eos"+" to "+warDir +"/WEB-INF/lib");
    
  }
  
  /**
   * Packs a war named <appName>.war into toDir; the root is <earDir>/<appName>.war inside an ear,
   * otherwise earDir itself, and WEB-INF/web.xml must exist there.
   */
  protected  String war(String appName,String earDir,String toDir,boolean inEar){
    File dir=new File(toDir);
    if(!dir.exists()){
      dir.mkdirs();
    }
    
    String warFilePath=toDir+"/"+appName+".war";
    War war = new War();
    war.setEncoding(System.getProperty("file.encoding"));
    war.setProject(new Project());
    String warRootPath;
    if(inEar){
      warRootPath=earDir+"/"+appName+".war";
    }else{
      warRootPath=earDir;
    }
    war.setWebxml(new File(warRootPath+"/WEB-INF/web.xml"));
    war.setDestFile(new File(warFilePath));
    FileSet set=new FileSet();
    set.setDir(new File(warRootPath));
    // The pattern matches only file names containing a dot.
    set.setIncludes("**/*.*");
    war.addFileset(set);
    war.execute();
    return warFilePath;
  }
  
  /**
   * Each call writes a new <appName>_<currentTimeMillis>.ear and uses META-INF/application.xml
   * from earDir as the descriptor.
   */
  protected  String ear(String toDir,String appName,String earDir,String warFilePath){
    File dir=new File(toDir);
    if(!dir.exists()){
      dir.mkdirs();
    }
    
    String path=toDir+"/"+appName+"_"+System.currentTimeMillis()+".ear";
    Ear ear=new Ear();
    ear.setEncoding(System.getProperty("file.encoding"));
    ear.setProject(new Project());
    ear.setDestFile(new File(path));
    ear.setAppxml(new File(earDir+"/META-INF/application.xml"));
    FileSet set=new FileSet();
    set.setDir(new File(earDir));
    set.setIncludes("**/**");
    // The exploded war dir is left out; set2 adds the packed war file in its place.
    set.setExcludes("**/"+appName+".war/**");
    ear.addFileset(set);
    FileSet set2=new FileSet();
    set2.setFile(new File(warFilePath));
    ear.addFileset(set2);
    ear.execute();
    return path;
  }  
    
  public String getWorkingRootDir(){
    return getEosHome()+"/"+WORKING_ROOT_DIR;
  }
  
  /**
   * 
   * @param serverName
   * @param appName
   * @return
   */
  public String getWebModuleRepositoryDir(String serverName,String appName){
    return getAppRepositoryDir(DomainManager.getServer(serverName),appName)+"/"+APP_WEB_MODULE_NAME;
  }
  
  /**
   * Any failure reading base/lib/libs_excludes.inf, a missing file included, is logged and gives
   * an empty list, so no jars are excluded.
   */
  public String[] getExcludesJars(String serverType){
    String configFile=getBaseDir()+"/lib/"+EXCLUED_JARS_CONFIG_FILE;
    String[] list=null;
    try {
      list = getExcludesLists(serverType,configFile);
      return list;
    } catch (Exception e) {
      log.error(e);
    }
    return new String[0];
  }
  
  /**
   * Collects the trimmed, non-blank lines after the first line that starts with type and ends with
   * "{", up to a line that is exactly "}".
   */
  private String[] getExcludesLists(String type,String configFilePath) throws IOException {
    BufferedReader in = null;
    List<String> list=new ArrayList<String>();
   
    in = new BufferedReader(new FileReader(configFilePath));
    try{
      String lineStr=in.readLine();
      boolean found=false;
      while(lineStr!=null){
        if(found){
          if(lineStr.trim().equals("}")){
            break;
          }
          else if(lineStr.trim().length()>0){
            list.add(lineStr.trim());
          }
        }
        // The header test runs after the collect step, so the header line itself is never added;
        // for "tomcat {", "a.jar", "}" the result is ["a.jar"].
        if(lineStr.trim().startsWith(type) && lineStr.trim().endsWith("{")){
          found=true;
        }
        lineStr=in.readLine();
      }
    }finally{
      in.close();
    }
    // An absent block or an empty one both give a zero-length array.
    if(list.size()==0){
      return new String[0];
    }
    String[] ret=new String[list.size()];
    list.toArray(ret);
    return ret;  
  }
  
  public static void addWebOprLog(TargetEnv target,String appName){
    addOprLog(target,appName,APP_WEB_MODULE_NAME);
  }
  
  /**
   * Records in deploy_opr.xml, in the target's contributions repository, an element named after
   * each server with an op child whose path attribute is dirName.
   */
  public static void addOprLog(TargetEnv target,String appName,String dirName){
    String deployLogFile=SystemHelper.getInstance().getContributionsRepositoryDir(target,appName)+"/deploy_opr.xml";
    if(!new File(deployLogFile).exists()){
      log.error(deployLogFile+" not found!");
      // A missing log file is an error here, unlike deleteOprLog and hasNewWeb, which just return.
      throw new ResourceNotFoundException("Admin operation log file",deployLogFile,null,null);
    }
    Document doc=null;
    try {
      doc=XmlHelper.parsseDocument(deployLogFile);
    }catch(Exception e) {
      log.error(e);
    }
    boolean hasChanged=false;
    Element root=doc.getDocumentElement();
    if(target.isGroup()){
      // For a group one entry is made for each member server, so each server can be checked and
      // cleared on its own later.
      List<ServerModel> servers=((GroupModel)target).getServers();
      if(servers!=null && servers.size()>0){        
        for(ServerModel aserver:servers){
          Element serverNd=XmlHelper.findElement(root,aserver.getName(),null,null);
          if(serverNd==null){
            serverNd=XmlHelper.appendElement(root,aserver.getName(),null,null,null);
            hasChanged=true;
          }
          // Existing entries are reused, so repeating the call adds nothing.
          Element op=XmlHelper.findElement(serverNd,"op", "path",dirName);
          if(op==null){
            XmlHelper.appendElement(serverNd,"op", "path",dirName,null);
            hasChanged=true;
          }
        }
      }
    }
    else{
      Element serverNd=XmlHelper.findElement(root,target.getName(),null,null);
      if(serverNd==null){
        serverNd=XmlHelper.appendElement(root,target.getName(),null,null,null);
        hasChanged=true;
      }
      Element op=XmlHelper.findElement(serverNd,"op", "path",dirName);
      if(op==null){
        XmlHelper.appendElement(serverNd,"op", "path",dirName,null);
        hasChanged=true;
      }
    }
    // The file is rewritten only when an element was added; a failed save is only logged.
    if(hasChanged){
      try{
        XmlHelper.saveDocument(doc, deployLogFile, "UTF-8");
      }catch(Exception e) {
        log.error("Fails to write deploy_opr.xml",e);
      }
    }
  }
  
  public static void deleteWebOprLog(TargetEnv group, ServerModel server,String appName){
    deleteOprLog(group,server,appName,APP_WEB_MODULE_NAME);
  }
  
  /**
   * Removes the op entry for dirName under the server's element; the file is the group's when
   * group is given, otherwise the server's own.
   */
  public static void deleteOprLog(TargetEnv group, ServerModel server,String appName, String dirName){
    TargetEnv target=group;
    if(group==null){
      target=server;
    }
    
    String deployLogFile=SystemHelper.getInstance().getContributionsRepositoryDir(target,appName)+"/deploy_opr.xml";
    
    if(!new File(deployLogFile).exists()){
      log.error(deployLogFile+" not found!");
      // A missing file, a parse error, or no matching server or op element leaves the file
      // untouched without raising anything.
      return;
    }
    Document doc=null;
    try {
      doc=XmlHelper.parsseDocument(deployLogFile);
    }catch(Exception e) {
      log.error(e);
      return;
    }
    Element root=doc.getDocumentElement();
    Element serverNd=XmlHelper.findElement(root,server.getName(),null,null);
    if(serverNd==null){
      return;
    }
    Element op=XmlHelper.findElement(serverNd,"op", "path",dirName);
    if(op==null){
      return;
    }
    serverNd.removeChild(op);
    try{
      XmlHelper.saveDocument(doc, deployLogFile, "UTF-8");
    }catch(Exception e) {
    log.error(e);
  }
  }
  
  /**
   * Returns true only when the log has an eos-web op for this server, as written by addWebOprLog
   * and not yet removed by deleteWebOprLog.
   */
  public static boolean hasNewWeb(TargetEnv group, ServerModel server,String appName){
    TargetEnv target=group;
    if(group==null){
      target=server;
    }
    
    // Same file selection as deleteOprLog: the group's contributions repository when group is
    // given, else the server's.
    String deployLogFile=SystemHelper.getInstance().getContributionsRepositoryDir(target,appName)+"/deploy_opr.xml";
    if(!new File(deployLogFile).exists()){
      log.error(deployLogFile+" not found!");
      return false;
    }
    Document doc=null;
    try {
      doc=XmlHelper.parsseDocument(deployLogFile);
    }catch(Exception e) {
      log.error(e);
      return false;
    }
    Element root=doc.getDocumentElement();
    Element serverNd=XmlHelper.findElement(root,server.getName(),null,null);
    if(serverNd==null){
      return false;
    }
    Element op=XmlHelper.findElement(serverNd,"op", "path",APP_WEB_MODULE_NAME);
    if(op==null){
      return false;
    }
    return true;
  }
  
}
