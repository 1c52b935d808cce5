/*
 * Singleton that gathers JVM memory data and host/server facts into two structs sent to the
 * ElasticSearch client, then keeps a NonRequestTask running on a fixed-rate schedule. start() must
 * run first: it initializes the OS beans, sends the static metrics, builds a four-thread pool and
 * schedules the task. stop() cancels only the scheduled task and keeps the pool, so
 * changeScheduleInterval() can reuse it. startTime and the SystemInfo instance are shared by the
 * memory document id, the cfstartedat field and callers of getOSHIInstance().
 */
package coldfusion.monitor.scheduler;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.es.Configuration;
import coldfusion.monitor.es.ElasticSearchClient;
import coldfusion.monitor.es.JSONConverter;
import coldfusion.runtime.ProtectedScope;
import coldfusion.runtime.Struct;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import oshi.SystemInfo;

/**
 * This class schedules jobs for static metrics collection and Non Request specific metrics collection
 *
 */
public enum TaskScheduler {
	INSTANCE;
	
	/**
	 * Set once when the enum constant is initialized, so it stays fixed across repeated start()
	 * calls and keys every memory document of this JVM.
	 */
	long startTime = System.currentTimeMillis();
	ScheduledFuture nonRequestFutureTask;
	ScheduledExecutorService schedulerService;
	SystemInfo sinf = new SystemInfo();
	String jvm = "oracle";
	private Logger logger = CFLogs.MONITOR_LOG;
	/**
	 * Records whether the most recent updateStaticMetrics() call finished without throwing.
	 */
	boolean isStaticMetricsUpdated = true;
	
	/**
	 * All the threads are started here
	 */
	public void start() {
		//Initialize MBeans once
		OperatingSystemMXBean.INSTANCE.initializeBeans();
		// Runs before the pool exists, so a failure here is only logged and does not stop
		// scheduling.
		updateStaticMetrics();
		
		//Updated the static metrics

		// a start after stop() replaces the pool, so the old one is shut down
		if (schedulerService != null) {
			schedulerService.shutdown();
		}
		schedulerService = Executors.newScheduledThreadPool(4, new PmsThreadFactory("NonRequestTask"));
		NonRequestTask nonRequestTask = new NonRequestTask();
		long taskInterval = Configuration.INSTANCE.getMonitorSettings().getNonRequestTaskInterval();
		// The first run is delayed 60 seconds; later runs follow the configured interval in
		// seconds.
		nonRequestFutureTask = schedulerService.scheduleAtFixedRate(nonRequestTask, 60, taskInterval, TimeUnit.SECONDS);
	}

	/**
	 * Collects the memory and system metrics and indexes them.
	 */
	public void updateStaticMetrics() {
		try {
			String node = Configuration.INSTANCE.getInstanceId() ;
			String clusterId = Configuration.INSTANCE.getClusterId();

			Struct memStat = new Struct();
			Struct system = new Struct();


			MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();
			MemoryUsage hpUsg = memBean.getHeapMemoryUsage();
			MemoryUsage nonHpUsg = memBean.getNonHeapMemoryUsage();
			memStat.put("heap_init", hpUsg.getInit());
			memStat.put("heap_max", hpUsg.getMax());
			memStat.put("heap_committed", hpUsg.getCommitted());
			memStat.put("nonheap_init", nonHpUsg.getInit());
			memStat.put("nonheap_max", nonHpUsg.getMax());
			memStat.put("nonheap_committed", nonHpUsg.getCommitted());

			List<MemoryPoolMXBean> memPoolBns = ManagementFactory.getMemoryPoolMXBeans();

			long codecacheInit = 0;
			long codecacheMax = 0;
			long codeCacheCommit = 0;
			for(MemoryPoolMXBean memPoolBn : memPoolBns) {
				// Pool names become key prefixes with whitespace removed and lowercased, e.g. "PS
				// Eden Space" gives psedenspace_init, psedenspace_max and psedenspace_committed.
				String name = memPoolBn.getName().trim().replaceAll("\\s", "").toLowerCase();
				memStat.put(name + "_init", memPoolBn.getUsage().getInit());
				memStat.put(name + "_max", memPoolBn.getUsage().getMax());
				memStat.put(name + "_committed", memPoolBn.getUsage().getCommitted());
				// Pools named like "CodeHeap 'profiled nmethods'" normalize to a "codeheap" prefix
				// and are summed into a single codecache total.
				if(name.startsWith("codeheap")) {
					codecacheInit = codecacheInit + memPoolBn.getUsage().getInit();
					codecacheMax =  codecacheMax + memPoolBn.getUsage().getMax();
					codeCacheCommit = codeCacheCommit + memPoolBn.getUsage().getCommitted();
				}
				// Rewritten on every pass, so the values left after the loop are the full sums.
				memStat.put("codecache_init", codecacheInit);
				memStat.put("codecache_max", codecacheMax);
				memStat.put("codecache_committed", codeCacheCommit);
			}
			
			memStat.put("instance_id", node);
			memStat.put("cluster_id", clusterId);
			memStat.put("time_stamp", System.currentTimeMillis());
			
			updateSystemInfo(node, clusterId, system);
			
			// The memory document id combines the node and startTime, so a restart produces a new
			// id while calls within one run reuse the same one.
			ElasticSearchClient.INSTANCE.indexDocument(JSONConverter.toJson(memStat), "/misc_data/node_memory/" + node + "-memory-" + String.valueOf(startTime)) ;
			// The system document id depends only on the node, so every start uses the same id.
			ElasticSearchClient.INSTANCE.indexDocument(JSONConverter.toJson(system), "/misc_data/node_system/" + node + "-system");
			isStaticMetricsUpdated = true;

		} catch(Throwable ex) {
			// Catches Throwable, so any failure from the MXBeans, the processor lookup or indexing
			// ends here.
			logger.error("Exception occurred while updating static system/memory metrics", ex);
			isStaticMetricsUpdated = false;
		}
	}

	private void updateSystemInfo(String node, String clusterId, Struct system) {
		system.put("processors", sinf.getHardware().getProcessor().getPhysicalProcessorCount());
		system.put("name", sinf.getHardware().getProcessor().getName());
		system.put("version", sinf.getHardware().getProcessor().getFamily());
		system.put("vendor", sinf.getHardware().getProcessor().getVendor());
		system.put("family", sinf.getHardware().getProcessor().getFamily());
		system.put("identifier", sinf.getHardware().getProcessor().getIdentifier());
		system.put("model", sinf.getHardware().getProcessor().getModel());
		system.put("name", sinf.getHardware().getProcessor().getName());
		
		system.put("total_system_memory", sinf.getHardware().getMemory().getTotal());
		system.put("total_swap_space", sinf.getHardware().getMemory().getSwapTotal());
		system.put("total_system_memory", sinf.getHardware().getMemory().getTotal());
		system.put("instance_id", node);
		system.put("cluster_id", clusterId);
		system.put("time_stamp", System.currentTimeMillis());
	
		
		RuntimeService runtimeService = ServiceFactory.getRuntimeService();
		// Reads server details from the "coldfusion" entry of the server scope, which is cast to
		// ProtectedScope.
		ProtectedScope scope =  (ProtectedScope) runtimeService.getServerScope().get("coldfusion");
		system.put("appserver",scope.get("appserver") );
		system.put("productversion",scope.get("productversion"));
		system.put("updatelevel", scope.get("updatelevel"));
		system.put("productlevel", scope.get("productlevel"));
		system.put("java_home", System.getProperty("java.home"));
		system.put("java_vendor", System.getProperty("java.vendor"));
		system.put("java_version", System.getProperty("java.version"));
		// The enum's initialization time is reported as the server start time.
		system.put("cfstartedat", startTime);
		system.put("osfamily", System.getProperty("os.name"));
		
	}

	public void stop() {
		if(nonRequestFutureTask != null) {
			// Passing false lets a run already in progress finish; the pool itself keeps running.
			nonRequestFutureTask.cancel(false);
		}
	}
	
	public SystemInfo getOSHIInstance() {
		return sinf;
	}
	
	public void changeScheduleInterval(long time) {
		// Does nothing until start() has created the pool or when the interval is zero or
		// negative.
		if(time>0 && schedulerService != null) {
			stop();
			NonRequestTask nonRequestTask = new NonRequestTask();
			// An initial delay of 0 makes the task run right away with the new interval, e.g. time
			// 30 means now and then every 30 seconds.
			nonRequestFutureTask = schedulerService.scheduleAtFixedRate(nonRequestTask, 0, time,TimeUnit.SECONDS);
		}
	}

	public String getJvm() {
		return jvm;
	}

	public void setJvm(String jvm) {
		this.jvm = jvm;
	}
	
	
}
