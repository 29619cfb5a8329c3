/*
 * Enforces a maximum CPU count from the property value. validate parses the value as an int limit
 * and hands it to checkCpus. checkCpus runs an OS-specific command, reads the first output line as
 * the processor count, compares it with the limit and sets the message. If the check fails and
 * getPrivilege() returns "true", a warning is printed and set as the message, and validation
 * passes anyway.
 */
package com.peldelia.common.l7e.impl.property;

import com.peldelia.common.l7e.impl.ImprimaturUtil;
import com.peldelia.ext.common.l7e.Constant;
import com.peldelia.ext.common.l7e.ImprimaturProperty;
import com.peldelia.ext.system.i18n.ResourceBundleHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ImprimaturCpu extends ImprimaturProperty {
	ImprimaturProperty peldelia;
	ImprimaturProperty world;
	ImprimaturProperty eos;

	public ImprimaturCpu() {
		super();
	}
	
	public ImprimaturCpu(String name, String value) {
		super(name, value);
	}

	public boolean validate(String value) {
		if ("unlimited".equals(getValue())) {
			setMessage(this.fullName() + " validate OK"); 
			return true;
		}
		else {
			boolean result = false;
			// A non-numeric value other than "unlimited" makes parseInt throw
			// NumberFormatException, and nothing in validate catches it.
			result = this.checkCpus(Integer.parseInt(this.getValue()));
			if (!result) {
				if ("true".equals(this.getPrivilege())) {
					String message = "Waring: " + " The actual CPU number exceed the maximum CPU limit(" + this.getValue() + ") defined in License file!";
					System.out.println(message);
					setMessage(message); 
					result = true;
				}
			}
			return result;
		}
	}
	
	private boolean checkCpus(int limit) {
		int cpuCnt = 0;
		try {
			// The OS is picked by substring of the lower-cased os.name. Apart from Windows, the
			// commands come from constants in Constant.
			String os = System.getProperty("os.name").toLowerCase();
			Process process = null;
			if(os.indexOf("windows")>=0)
				process = Runtime.getRuntime().exec("cmd.exe /c echo %NUMBER_OF_PROCESSORS%");
			else if(os.indexOf("aix")>=0)
				process = Runtime.getRuntime().exec(Constant.IMPRIMATUR_AIXCmd);
			else if(os.indexOf("hp")>=0)
				process = Runtime.getRuntime().exec(Constant.IMPRIMATUR_HPUXCmd);
			else if(os.indexOf("linux")>=0)
				process = Runtime.getRuntime().exec(Constant.IMPRIMATUR_LinuxCmd);
			else if(os.indexOf("solaris")>=0 || os.indexOf("sunos")>=0)
				process = Runtime.getRuntime().exec(Constant.IMPRIMATUR_SolarisCmd);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// Only the first output line is used, and it must be a bare integer after trimming.
			// Anything else throws, and the generic catch below turns that into the "fail [limit]"
			// message.
			cpuCnt = Integer.valueOf(bufferedReader.readLine().trim()).intValue();
			ImprimaturUtil.trace(""+cpuCnt);
			if(os.indexOf("windows")>=0 || os.indexOf("linux")>=0){
				// Both branches apply the same rule, count <= limit; e.g. a limit of 4 with 8
				// processors fails.
				if (cpuCnt  <= limit*1){
					setMessage(this.fullName() + ":" + " validate OK "); 
					return true;
				}
				else{
					setMessage(this.fullName() + ":license authorized "+this.getValue()+";current cpus:"+cpuCnt); 
					return false;
				}
			}
			else if(os.indexOf("aix")>=0 || os.indexOf("hp")>=0 ||os.indexOf("solaris")>=0 || os.indexOf("sunos")>=0){
				if (cpuCnt <= limit){
					setMessage(this.fullName() + ":" + " validate OK "); 
					return true;
				}
				else{
					setMessage(this.fullName() + ":license authorized "+this.getValue()+";current cpus:"+cpuCnt); 
					return false;
				}
			}
		} catch (IOException e) {
			setMessage(this.fullName() + ":" + e); 
			return false;
		} catch (Exception e) {
			setMessage(this.fullName() + " fail ["+limit+"]"); 
			return false;
		}
		if (!Constant.cpuPrint) {
			System.out.println(ResourceBundleHelper.getMessage("com.peldelia.ext.common.l7e.message", "ERROR_CPU_LIMIT"));
			Constant.cpuPrint = true;
		}
		return true;
	}
}
