/*
 * Describes one mDNS service by type and port and builds the ServiceInfo that MdnsManager
 * registers, naming the instance after Build.MODEL.
 */
package berserker.android.ssh;

import android.os.Build;

import javax.jmdns.ServiceInfo;

/**
 * A service announced over mDNS: its type (such as "_ssh._tcp.local.") and port, named after the device.
 */
public class MdnsService{

	private final String type;
	
	private final int port;
	
	public MdnsService(final String type, final int port){
		
		this.type = type;
		this.port = port;
	}
	
	/**
	 * A fresh description for each announcement, since JmDNS keeps the state of one it has registered.
	 */
	ServiceInfo createInfo(){
		
		// The empty string is the text record, so no extra properties are announced.
		return ServiceInfo.create(this.type, Build.MODEL, this.port, "");
	}
}
