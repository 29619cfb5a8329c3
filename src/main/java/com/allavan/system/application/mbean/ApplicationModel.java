/*
 * Models one application as scalar state (deploy status and times) plus lists of contributions and
 * modules that are looked up by name. The list getters replace a null list, whether set by a
 * caller or left by deserialization, with an empty one, and every other method goes through those
 * getters. Names match case-sensitively for lookup and replacement, but the has...IgnorCase checks
 * and compareTo ignore case. clone gives an independent copy, while shallowClone gives new lists
 * that still share their elements.
 */
package com.allavan.system.application.mbean;

import com.peldelia.ext.system.config.Module;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 应用信息 (deploy.xml 中的 application)。
 * deployStatus: 0 created/undeployed, 1 deployed, 2 partly deployed in a group, 3, 4/-4 not
 * synchronized with the repository, -1 deploy failed, -2 damaged by a failed undeploy, -3 deleted.
 */
public class ApplicationModel implements Serializable, Cloneable, Comparable<ApplicationModel> {
    private static final long serialVersionUID = -4306744522113651870L;

    private String name;

    private boolean system;

    private long createTime;

    private long configTime;

    private int deployStatus;

    private Date startupTime;

    private Date stopTime;

    // 运行状态, 不写入 deploy.xml, 但随心跳传送
    private boolean started;

    private List<ContributionModel> contributions = new ArrayList<ContributionModel>();

    private List<Module> modules = new ArrayList<Module>();

    public ApplicationModel() {
    }

    /**
     * Stamps createTime with the current time. The no-argument constructor leaves createTime at 0
     * and name null, for callers that fill the bean afterwards.
     */
    public ApplicationModel(String name) {
        this.name = name;
        this.createTime = System.currentTimeMillis();
    }

    public String getName() {
        return name;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getConfigTime() {
        return configTime;
    }

    public void setConfigTime(long configTime) {
        this.configTime = configTime;
    }

    public int getDeployStatus() {
        return deployStatus;
    }

    public void setDeployStatus(int deployStatus) {
        this.deployStatus = deployStatus;
    }

    public Date getStartupTime() {
        return startupTime;
    }

    public void setStartupTime(Date startupTime) {
        this.startupTime = startupTime;
    }

    public Date getStopTime() {
        return stopTime;
    }

    public void setStopTime(Date stopTime) {
        this.stopTime = stopTime;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    /**
     * The live list.
     */
    public List<ContributionModel> getContributions() {
        if (contributions == null) {
            contributions = new ArrayList<ContributionModel>();
        }
        return contributions;
    }

    public void setContributions(List<ContributionModel> contributions) {
        this.contributions = contributions;
    }

    /**
     * The live element, or null.
     */
    public ContributionModel getContribution(String contributionName) {
        // Returns the first match in list order. Each element's getName() must not be null,
        // because equals is called on it.
        for (ContributionModel con : getContributions()) {
            if (con.getName().equals(contributionName)) {
                return con;
            }
        }
        return null;
    }

    /**
     * Adds the contribution, replacing one of the same name.
     */
    public void addContribution(ContributionModel con) {
        // Replacing at index i keeps the element's position in the list; only a new name is
        // appended at the end.
        List<ContributionModel> cons = getContributions();
        for (int i = 0; i < cons.size(); i++) {
            if (cons.get(i).getName().equals(con.getName())) {
                cons.set(i, con);
                return;
            }
        }
        cons.add(con);
    }

    public void addContributions(List<? extends ContributionModel> cons) {
        for (ContributionModel con : cons) {
            addContribution(con);
        }
    }

    /**
     * Removes by name, so con may come from another copy of this application.
     */
    public void removeContribution(ContributionModel con) {
        removeContribution(con.getName());
    }

    public void removeContribution(String contributionName) {
        List<ContributionModel> cons = getContributions();
        // Walks backward so that removing index i does not shift elements still to be visited.
        // Every element with that name is removed: for example, names [a, b, a] with "a" leave
        // [b].
        for (int i = cons.size() - 1; i >= 0; i--) {
            if (cons.get(i).getName().equals(contributionName)) {
                cons.remove(i);
            }
        }
    }

    /**
     * Matches ignoring case, unlike getContribution. So for a contribution named "Core", this
     * returns true for "core", while getContribution("core") returns null.
     */
    public boolean hasContributionIgnorCase(String contributionName) {
        for (ContributionModel con : getContributions()) {
            if (con.getName().equalsIgnoreCase(contributionName)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasWFContribution() {
        for (ContributionModel con : getContributions()) {
            if (con.isWFContribution()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The live list.
     */
    public List<Module> getModules() {
        if (modules == null) {
            modules = new ArrayList<Module>();
        }
        return modules;
    }

    /**
     * Matches the module name or its unique name (option.name): callers pass either, and deploy.xml
     * keeps only the name.
     */
    public Module findModule(String moduleName) {
        for (Module md : getModules()) {
            if (md.getName().equals(moduleName) || md.getUniqueName().equals(moduleName)) {
                return md;
            }
        }
        return null;
    }

    public boolean hasModule(String moduleName) {
        return findModule(moduleName) != null;
    }

    public void removeModule(String moduleName) {
        // Removes the object that findModule found, so only the first module matching either name
        // is removed, even if a later one also matches.
        Module md = findModule(moduleName);
        if (md != null) {
            getModules().remove(md);
        }
    }

    /**
     * Orders by name ignoring case, so "alpha" sorts before "Beta". Names that differ only in case
     * compare as 0.
     */
    public int compareTo(ApplicationModel o) {
        return getName().compareToIgnoreCase(o.getName());
    }

    /**
     * Deep copy: new lists holding copies of the contributions and modules.
     */
    @Override
    public Object clone() {
        // Starts from shallowClone for the scalar fields, then swaps in fresh lists of element
        // clones. ContributionModel.clone always builds a plain ContributionModel, so a
        // ContributionDeployModel element comes back without its deploy fields. The Date fields
        // stay shared with the original.
        ApplicationModel app = shallowClone();
        app.contributions = new ArrayList<ContributionModel>();
        for (ContributionModel con : getContributions()) {
            app.contributions.add((ContributionModel) con.clone());
        }
        app.modules = new ArrayList<Module>();
        for (Module md : getModules()) {
            app.modules.add((Module) md.clone());
        }
        return app;
    }

    /**
     * Copies the application's fields; the new lists hold the same contribution and module objects.
     */
    public ApplicationModel shallowClone() {
        ApplicationModel app;
        try {
            // Object.clone copies every field as it is, so startupTime and stopTime refer to the
            // same Date objects in both copies.
            app = (ApplicationModel) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen because the class implements Cloneable. InternalError marks it as
            // a broken runtime rather than a checked case that callers must handle.
            throw new InternalError(e.toString());
        }
        // These are new list objects, so adding to or removing from the copy leaves the original's
        // lists alone, even though the elements are shared.
        app.contributions = new ArrayList<ContributionModel>(getContributions());
        app.modules = new ArrayList<Module>(getModules());
        return app;
    }

    @Override
    public String toString() {
        return name + "(" + (system ? "system" : "user") + ", deployStatus=" + deployStatus + ", started=" + started + ")";
    }
}
