/*
 * Models an application directory as the root of a resource tree. The constructor sets its own
 * full path and sets its logical path to "/" before reading the directory, so every child built
 * from it can derive its paths. Each plain file directly inside becomes a Resource and each
 * subdirectory a Module, which loads its own subtree. Modules are kept both among the children and
 * in a name-sorted map for lookup by name.
 */
package com.allavan.system.resource.impl;

import com.allavan.system.resource.IApplication;
import com.allavan.system.resource.IFolder;
import com.allavan.system.resource.IModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Application
 *
 * 
 * @see IApplication
 */

 public class Application extends Folder implements IApplication {
    
    private File appDir;
    
    /**
     * Filled only by loadChildren and keyed by directory name, so getModule returns null for an
     * unknown name.
     */
    private Map<String, IModule> moduleMap = new TreeMap<String, IModule>();
    
    public Application(File appDir) {
        // The no-argument Folder constructor reads nothing from disk, so loading waits until
        // appDir, the paths and the application are set below.
        super();
        
        this.appDir = appDir;
        
        
        this.setFullPath(appDir.getPath());
        
        this.setPath("/");
        this.setApplication(this);
        
        this.loadChildren();
        
    }

    /* (non-Javadoc)
     * @see com.allavan.system.resource.IApplication#getModule(java.lang.String)
     */
    public IModule getModule(String moduleName) {
        return moduleMap.get(moduleName);
    }

    /* (non-Javadoc)
     * @see com.allavan.system.resource.IApplication#getModules()
     */
    public IModule[] getModules(){
        return moduleMap.values().toArray(new IModule[moduleMap.size()]);
    }

  

    /* (non-Javadoc)
     * @see com.allavan.system.resource.impl.Folder#getResourceType()
     */
    @Override
    public int getResourceType() {
        return APPLICATION;
    }
    
    /* (non-Javadoc)
     * @see com.allavan.system.resource.impl.Folder#loadChildren()
     */
    @Override
    protected void loadChildren() {
        File dir = appDir;
        // A missing directory leaves the application with no children and no modules.
        if(!dir.exists()){
            return;
        }
        
        File[] childrenFiles = dir.listFiles();
        
        for(File file : childrenFiles){
            String name = file.getName();
            
            if(file.isFile()){
                Resource resource = new Resource(this,name);
                children.put(name, resource);
            }else if(file.isDirectory()){
                //每个子目录都作为Module加载
                IFolder subFolder = null;
                // Every subdirectory becomes a Module whatever it contains; the same object goes
                // into both moduleMap and children, so the two views stay in step.
                IModule module = new Module(this,name);
                this.moduleMap.put(name, module);
                subFolder = module;
                children.put(name, subFolder);
            }
        }
    }

    /**
     * 目前判断是否是Module并未判断是否是正确的module格式，而是仅依据.eos文件中的componentType属性判断
     * 
     * @param dir
     * @return
     */
    private boolean isModule(File dir) {
        // Returns true only when a .eos properties file exists in the directory and its trimmed
        // componentType property equals the expected value, ignoring case. A missing file or a
        // read error gives false.
        File eosFile = new File(dir, ".eos");
        if (!eosFile.exists())
            return false;
        Properties prop = new Properties();
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(eosFile);
            prop.load(inputStream);
            
            return "com.peldelia.component.contribution".equalsIgnoreCase(prop.getProperty("componentType", "").trim());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if(null != inputStream)
                    inputStream.close();
            } catch (IOException e) {}
        }
    }
 }
