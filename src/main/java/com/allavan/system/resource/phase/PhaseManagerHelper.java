/*
 * Keeps a registry of phase managers keyed by name, filled once when the class initialises.
 * Managers are found through ServiceLoader. Then each of the four known manager names gets the
 * phases and handlers read from the classpath file /META-INF/services/phasedefinition.xml. After
 * that the map is only read through getPhaseManager, which ResourceDeployer uses to pick its
 * deploy or undeploy pipeline.
 */
package com.allavan.system.resource.phase;

import java.util.ServiceLoader;
import com.allavan.system.utility.XmlUtil;
import com.peldelia.system.resource.phase.Phase;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PhaseManagerHelper {

    /**
     * Written only during static initialisation; later calls only read it.
     */
    private static final Map<String, IPhaseManager> map = new HashMap<String, IPhaseManager>();

    static {
        load();
    }

    private PhaseManagerHelper() {
    }

    private static void load() {
        ServiceLoader<IPhaseManager> loader = ServiceLoader.load(IPhaseManager.class, PhaseManagerHelper.class.getClassLoader());
        Iterator<IPhaseManager> iterator = loader.iterator();
        while (iterator.hasNext()) {
            IPhaseManager manager = iterator.next();
            // Managers are keyed by their own getManagerName(); if two report the same name, the
            // one found later replaces the earlier one.
            map.put(manager.getManagerName(), manager);
        }
        // Must run after the loop, because it configures only the managers already in the map.
        initPhaseManager();
    }

    private static void initPhaseManager() {
        InputStream in = PhaseManagerHelper.class.getResourceAsStream("/META-INF/services/phasedefinition.xml");
        Document doc = XmlUtil.parseStream(in);
        // Managers whose names match none of the four constants stay in the map but get no phases
        // from the file.
        for (String managerName : map.keySet()) {
            IPhaseManager manager = map.get(managerName);
            if (manager != null) {
                if (managerName.equals(IPhaseManager.ADMIN_SERVER_DEPLOY_PHASE_MANAGER)) {
                    // adminserver的deploy阶段管理器
                    initPhaseHandler(doc.getDocumentElement(), "adminServer/phases[@type='deploy']/phase", manager);
                } else if (managerName.equals(IPhaseManager.ADMIN_SERVER_UNDEPLOY_PHASE_MANAGER)) {
                    // adminserver的undeploy阶段管理器
                    initPhaseHandler(doc.getDocumentElement(), "adminServer/phases[@type='unDeploy']/phase", manager);
                } else if (managerName.equals(IPhaseManager.MANAGED_SERVER_DEPLOY_PHASE_MANAGER)) {
                    // managedServer的deploy阶段管理器
                    initPhaseHandler(doc.getDocumentElement(), "managedServer/phases[@type='deploy']/phase", manager);
                } else if (managerName.equals(IPhaseManager.MANAGED_SERVER_UNDEPLOY_PHASE_MANAGER)) {
                    // managedServer的undeploy阶段管理器
                    initPhaseHandler(doc.getDocumentElement(), "managedServer/phases[@type='unDeploy']/phase", manager);
                }
            }
        }
    }

    private static void initPhaseHandler(Node root, String sql, IPhaseManager manager) {
        NodeList nodeList = XmlUtil.findNodes(root, sql);
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node phaseNode = nodeList.item(i);
            String pahseName = XmlUtil.getAttributeValue(phaseNode, "name");
            IPhase phase = new Phase(pahseName);
            // Phases are added in document order, before their handlers are attached, so the
            // manager's phase order follows the XML.
            manager.addPhase(phase);
            NodeList handlerList = XmlUtil.findNodes(phaseNode, "handler");
            for (int j = 0; j < handlerList.getLength(); j++) {
                Node handlerNode = handlerList.item(j);
                String handlerClassName = XmlUtil.getAttributeValue(handlerNode, "class");
                try {
                    Class clazz = PhaseManagerHelper.class.getClassLoader().loadClass(handlerClassName);
                    // Each handler needs an accessible no-arg constructor. A class that cannot be
                    // loaded, built or cast to IPhaseHandler is printed and skipped, and the phase
                    // keeps its other handlers.
                    IPhaseHandler handler = (IPhaseHandler) clazz.newInstance();
                    phase.addPhaseHander(handler);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public static IPhaseManager getPhaseManager(String managerName) {
        // Returns null for a name with no loaded manager; ResourceDeployer checks for that case.
        return map.get(managerName);
    }

    /**
     * @param args
     */
    public static void main(String[] args) {
        Class clazz = PhaseManagerHelper.class;
    }

}
