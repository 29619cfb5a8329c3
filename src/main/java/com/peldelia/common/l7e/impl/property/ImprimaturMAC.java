/*
 * Checks that the host shows one of the MAC addresses listed, comma-separated, in the encrypted
 * property value. validate decrypts the list: a decrypt error fails and a decrypted "unlimited"
 * passes. checkMac then runs the command chosen by getMacCmd, gathers its full output and passes
 * if any token appears in it. On failure, a console notice is printed once, through the shared
 * static Constant.macPrint flag.
 */
package com.peldelia.common.l7e.impl.property;

import com.peldelia.common.l7e.impl.ImprimaturUtil;
import com.peldelia.ext.common.l7e.Constant;
import com.peldelia.ext.common.l7e.ImprimaturProperty;
import com.peldelia.ext.system.i18n.ResourceBundleHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class ImprimaturMAC extends ImprimaturProperty {
	public ImprimaturMAC() {
		super();
	}
	
	public ImprimaturMAC(String name, String value) {
		super(name, value);
	}

	
	/**
	 * 验证当前Mac地址与配置文件中Mac地址是否一致
	 */
	public boolean validate(String value) {
		// 不作限制条件
		if ("unlimited".equals(getValue())) {
			setMessage(this.fullName() + ":" + " validate OK ");
			return true;
		}
		String authorizedMac = "";
		try{
			authorizedMac = ImprimaturUtil.decrypt(this.getValue());
		}catch(Throwable t){
			setMessage(this.fullName() + ":" + t); 
			return false;
		}
		// 不作限制条件
		if ("unlimited".equals(authorizedMac)) {
			setMessage(this.fullName() + ":" + " validate OK ");
			return true;
		}
		boolean result = false;
		result = this.checkMac(authorizedMac);
		if (!result && !Constant.macPrint) {
			System.out.println(ResourceBundleHelper.getMessage("com.peldelia.ext.common.l7e.message", "ERROR_MAC_INVALID"));
			Constant.macPrint = true;
		}
		return result;
	}

	private boolean checkMac(String authorizedMac) {
		String hostMac = null;
		Process process = null;
		BufferedReader buffRead = null;
		String inStr = null;
		try {
			String cmdGetMac = getMacCmd();
			
			process = Runtime.getRuntime().exec(cmdGetMac);
			buffRead  = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			// Every output line is appended with a newline, so tokens are searched across the
			// command's whole output.
			while((inStr = buffRead.readLine()) != null){
				if(hostMac == null)
					hostMac = inStr + "\n";
				else
					hostMac += (inStr + "\n");
			}
		} catch (IOException e) {
			setMessage(this.fullName()+":"+e);
			return false;
		}
		ImprimaturUtil.trace(hostMac);	
		StringTokenizer st = new StringTokenizer(authorizedMac, ",");
		String token = null;
		boolean flag = false;
		while(st.hasMoreTokens()){			
			token = st.nextToken();
			// The search is a case-sensitive substring test on untrimmed tokens, so each token
			// must be written exactly as the command prints addresses.
			if(hostMac.indexOf(token)>=0){
				flag = true;
				break;
			}
		}
		if(flag){
			setMessage(this.fullName() + ":" + " OK ");
			return true;
		}
		else{
			setMessage(this.fullName()
					+ " fail ["+ authorizedMac + "]");
			return false;
		}
	}

	private String getMacCmd(){
		String path = null;
		// Unmatched OS names keep "ifconfig -a" with no path. AIX gives "/etc/ifconfig -a", Linux
		// "/sbin/ifconfig -a", and Solaris "/usr/sbin/arp " followed by the host address.
		String cmd = "ifconfig -a";
		String os = System.getProperty("os.name").toLowerCase();
		if(os.indexOf("windows")>=0)
			cmd = "ipconfig /all";
		else if(os.indexOf("aix")>=0)
			path = "etc";
		else if(os.indexOf("hp")>=0)
			cmd = "lanadmin -a";
		else if(os.indexOf("linux")>=0)
			path = "sbin";
		else if(os.indexOf("solaris")>=0 || os.indexOf("sunos")>=0){
			// getHostName supplies the local IP address text, so arp is asked about this host's
			// own entry.
			cmd = "arp " + this.getHostName(); 
			path = "usr/sbin";
		}else if(os.indexOf("freebsd")>=0){
			cmd = "dmefg";
		}
		
		if(path == null) return cmd;
		
		cmd = "/"+path+"/"+cmd;
		ImprimaturUtil.trace("ifconfig : ["+cmd+"]");
		return cmd;
	}
	
	/**
	 * Returns the local host's address text, not its name. It returns null when the local host
	 * cannot be resolved, after printing the stack trace.
	 */
	public String getHostName(){
		String result = null;
		InetAddress ia = null;
		try {
			ia =  InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		if(ia!=null)
			result =  ia.getHostAddress();
		
		return result;
	}	
}
