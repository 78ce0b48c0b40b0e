/*
 * Advertises the registered services over mDNS on the Wi-Fi address, through one shared instance.
 * start and stop are queued on a single worker thread, so the jmdns field is touched only there
 * and runs in call order. Register services before start; services added later are announced on
 * the next start after a stop.
 */
package berserker.android.ssh;

import android.app.ActivityThread;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.jmdns.JmDNS;

import berserker.android.corelib.AndroidUtils;

/**
 * Announces the registered services over mDNS on the device's Wi-Fi address only. JmDNS blocks while
 * it probes and says goodbye, so start and stop run in order on one background thread.
 */
public class MdnsManager{

	private static MdnsManager instance = null;
	
	/**
	 * Locked because register and shutdown run on callers' threads while start reads the list on
	 * the worker.
	 */
	private final ArrayList<MdnsService> services = new ArrayList<MdnsService>();
	
	private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory(){
		public Thread newThread(final Runnable r){
			final Thread thread = new Thread(r, "mdns");
			// A daemon thread does not keep the process alive by itself.
			thread.setDaemon(true);
			return thread;
		}
	});
	
	private JmDNS jmdns = null;
	
	public static synchronized MdnsManager getInstance(){
		
		if (instance == null){
			instance = new MdnsManager();
		}
		return instance;
	}
	
	public void register(final MdnsService service){
		
		synchronized (this.services){
			this.services.add(service);
		}
	}
	
	/**
	 * Does nothing while announcing or without a Wi-Fi address.
	 */
	public void start(){
		
		this.worker.execute(new Runnable(){
			public void run(){
				// A running announcer makes a repeated start do nothing.
				if (jmdns == null){
					final String ip = AndroidUtils.getDeviceIpAddress(ActivityThread.currentApplication());
					if (ip != null){
						try{
							// Bound to the Wi-Fi address, so announcements go out on that network
							// only.
							jmdns = JmDNS.create(InetAddress.getByName(ip));
							synchronized (services){
								for (final MdnsService service : services){
									jmdns.registerService(service.createInfo());
								}
							}
						}catch(Exception e){
							Log.e("mdns", String.valueOf(e.getMessage()));
						}
					}
				}
			}
		});
	}
	
	public void stop(){
		
		this.worker.execute(new Runnable(){
			public void run(){
				if (jmdns != null){
					try{
						jmdns.unregisterAllServices();
						jmdns.close();
					}catch(Exception e){
						Log.e("mdns", String.valueOf(e.getMessage()));
					}
					// Cleared even after a failed close, so a later start creates a fresh JmDNS.
					jmdns = null;
				}
			}
		});
	}
	
	/**
	 * Stops and forgets the registered services.
	 */
	public void shutdown(){
		
		// stop is only queued; the list is cleared at once, which the queued stop does not need.
		stop();
		synchronized (this.services){
			this.services.clear();
		}
	}
}
