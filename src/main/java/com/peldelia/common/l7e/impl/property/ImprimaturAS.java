/*
 * Checks whether the application server this process runs in is one that the property value
 * allows. validate reads the server type from ServerContext and reduces it to a short family name.
 * It then compares that name with each entry of the comma-separated value, and a value of
 * "unlimited" skips the check. If reading the type throws, validation fails, unless the unit-test
 * system property is "true". An empty type passes with a console notice, printed at most once
 * through the shared static Constant.asPrint flag.
 */
package com.peldelia.common.l7e.impl.property;

import com.allavan.system.ServerContext;
import com.peldelia.ext.common.l7e.Constant;
import com.peldelia.ext.common.l7e.ImprimaturProperty;
import com.peldelia.ext.system.i18n.ResourceBundleHelper;

import java.util.StringTokenizer;

public class ImprimaturAS extends ImprimaturProperty {
	ImprimaturProperty peldelia;
	ImprimaturProperty world;
	ImprimaturProperty eos;

	public ImprimaturAS() {
		super();
	}
	public ImprimaturAS(String name, String value) {
		super(name, value);
	}
	/**
	 * 验证当前容器与配置文件中appserver是否一致
	 */
    public boolean validate(String value){
    	//不作限制条件
		if ("unlimited".equals(getValue())) {
			setMessage(this.fullName() + ":" + " validate OK "); 
			return true;
		}
		String userAppServerType = "";
		String apType = "";
		try{ 		
    		apType= ServerContext.getInstance().getAppServerType();
    	}catch(Throwable t){
    		if (!"true".equals(System.getProperty("com.peldelia.inner.flag.uinttest"))) {
    			setMessage(this.fullName() + " : " + t); 
    			return false;
    		}
    	} finally {
    		// The finally block runs after the catch, so in unit-test mode "tomcat" replaces
    		// whatever was read, even when the read threw.
    		if ("true".equals(System.getProperty("com.peldelia.inner.flag.uinttest"))) {
    			apType = "tomcat";
    		}
    	}
		if(apType !=null && apType.length()>0){
			// The first matching substring wins and the test is case-sensitive, e.g. "jboss-eap"
			// becomes "jboss". Types that match none of these are compared exactly as
			// ServerContext returned them.
			if(apType.indexOf("tomcat")>-1)userAppServerType  ="tomcat";
			else if(apType.indexOf("jboss")>-1)userAppServerType  ="jboss";
			else if(apType.indexOf("weblogic")>-1)userAppServerType  ="weblogic";
			else if(apType.indexOf("websphere")>-1)userAppServerType  ="websphere";				
			else userAppServerType = apType;
		}
		if(userAppServerType !=null && userAppServerType.length()>0){
			// Tokens are not trimmed, so in "tomcat, jboss" the second token is " jboss" with a
			// leading space. Comparison ignores case, so "WebLogic" accepts "weblogic".
			StringTokenizer st = new StringTokenizer(getValue(), ",");
			String token = null;
			boolean flag = false;
			while(st.hasMoreTokens()){
				token = st.nextToken();
				if (token.equalsIgnoreCase(userAppServerType)) {
					flag = true;
					break;
				}
			}
			if (flag) {
				setMessage(this.fullName() + ":" + " validate OK "); 
				return true;
			} else {
				setMessage(this.fullName() + ":license authorized appserver:"+this.getValue() +";current appserver:"+ userAppServerType); 
				return false;				
			}			
		}
		else{
			setMessage(this.fullName() + ":" + " the appserver type is null or empty"); 
			// The flag is static in Constant, so the notice is shared by every instance and is
			// shown once until something resets it.
			if (!Constant.asPrint) {
				System.out.println(ResourceBundleHelper.getMessage("com.peldelia.ext.common.l7e.message", "ERROR_APPSERVER_UNKNOWN"));
				Constant.asPrint = true;
			}
			return true;
		}
    }
}
