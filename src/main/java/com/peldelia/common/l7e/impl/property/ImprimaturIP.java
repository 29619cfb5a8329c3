/*
 * Checks that the host owns an IP address listed in the encrypted property value. The value is
 * decrypted with ImprimaturUtil.decrypt; a decrypt error fails, and a decrypted "unlimited"
 * passes. Otherwise every address of every network interface is tested, and the first one found in
 * the decrypted text passes.
 */
package com.peldelia.common.l7e.impl.property;

import com.peldelia.common.l7e.impl.ImprimaturUtil;
import com.peldelia.ext.common.l7e.ImprimaturProperty;
import com.peldelia.ext.system.i18n.ResourceBundleHelper;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class ImprimaturIP extends ImprimaturProperty {
	ImprimaturProperty peldelia;
	ImprimaturProperty world;
	ImprimaturProperty eos;

	public ImprimaturIP() {
		super();
	}
	public ImprimaturIP(String name, String value) {
		super(name, value);
	}
	/**
	 * 验证当前IP地址与配置文件中的IP地址是否一致
	 */
    public boolean validate(String value){
		//不作限制条件
		if ("unlimited".equals(getValue())) {
			setMessage(this.fullName() + ":" + " validate OK "); 
			return true;
		}
		String target = "";
		try{
			target = ImprimaturUtil.decrypt(this.getValue());
		}catch(Throwable t){
			setMessage(this.fullName() + ":" + t); 
			return false;
		}
		if ("unlimited".equals(target)) {
			setMessage(this.fullName() + ":" + " validate OK "); 
			return true;
		}
		try {
			Enumeration<NetworkInterface> infs = NetworkInterface.getNetworkInterfaces();
			boolean flag = false;
			while(infs.hasMoreElements()){
				Enumeration<InetAddress> ids = infs.nextElement().getInetAddresses();
				while(ids.hasMoreElements()){
					String curAddr = ids.nextElement().getHostAddress();
					// The whole decrypted text is searched, so any separator between addresses
					// works, and each interface's addresses are tested, loopback included.
					if(target.indexOf(curAddr)>-1){
						flag = true;
						break;
					}
				}
				// The inner break leaves only the address loop; this one stops the walk over
				// interfaces.
				if(flag)break;
			}
			if(flag){
				setMessage(this.fullName() + ":" + " validate OK ");
				return true;
			}else{
				setMessage(this.fullName() + ":license authorized "+target +";Your ip doesn't in authorized!!");
				System.out.println(ResourceBundleHelper.getMessage("com.peldelia.ext.common.l7e.message", "ERROR_IP_INVALID"));
				return false;
			}
		} catch (SocketException se) {
			System.out.println("Check ip address fail!");
			return false;
		}	
	}    
}
