/*
 * Receives captured packet headers from driver connections over TCP, groups them into flow records
 * and sends finished records to a collector over UDP. onHandleIntent runs the subclass hooks
 * onStart and registerTemplates, starts the export timer, then blocks in listenDrivers, where each
 * driver gets a thread that reads length-prefixed headers and passes them to the subclass's
 * processPacketFiltering. processPacket is the public step that merges one header block into the
 * records map. The timer's Runnable moves expired records into exportQueue through
 * addToExportQueue and calls export, which packs them into ExportPacket datagrams. Settings and
 * statistics are static, so every instance shares them, and values such as the drivers' port only
 * take effect if they are set before the service starts.
 */
package fentenex.flowoid.exporter;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public abstract class ExporterService extends IntentService {
	/**
	 * Thrown by a driver thread when a header's length prefix exceeds prefMaxHeadersSize; it ends
	 * only that driver's connection.
	 */
	@SuppressWarnings("serial")
	public static class HeaderTooBigException extends Exception {
		private final String m = "Packet header too big.";
		
		@Override
		public String getMessage() {
			return m;
		}
	}
	
	/**
	 * Holds the Intent built by the last start() call so getIntent() can return it afterwards.
	 */
	private static Intent intent;
	/**
	 * Counters read through the static getters; the unrecognized count is derived from three of
	 * them instead of being stored.
	 */
	private static Integer statSniffedPackets = 0;
	private static Integer statRecognizedSniffedPackets = 0;
	private static Integer statFailedSniffedPackets = 0;
	private static Integer statExportedNetFlows = 0;
	private static Integer statRejectedNetFlows = 0;
	private static Integer statConnectedDrivers = 0;
	private static Integer statActiveNetflows = 0;
	private static Integer statNetflowsWaitingToBeExported = 0;
	/**
	 * Cleared in onDestroy before the server socket closes, so listenDrivers can tell the expected
	 * SocketException apart from a real failure.
	 */
	private static boolean isRunning;
	/**
	 * True only while forceExport runs the export Runnable; every record then counts as expired
	 * and the queue thresholds are skipped.
	 */
	private static boolean isForcedExport;
	/**
	 * Settings written by the static setters; prefCheckToExportInterval and prefPacketTimeout are
	 * in seconds, since both are multiplied by 1000 where they are used.
	 */
	private static int prefDriversPort;
	private static int prefCollectorPort;
	private static String prefCollectorAddr;
	private static int prefNetflowTimeout;
	private static int prefMaxHeadersSize;
	private static int prefMaxExportPacketSize;
	private static int prefMinRecordsByFlowset;
	private static int prefSendTemplatesEveryNPackets;
	private static int prefCheckToExportInterval;
	private static int prefCheckDriversInterval;
	private static int prefMaxNetflowsToTrack;
	private static int prefPacketTimeout;
	private static int prefTimeBeforeNetFlowEnd;
	/**
	 * Timer state is static, so createExportTimer stops any previous thread before it replaces it.
	 */
	private static HandlerThread exportThread;
	private static Handler exportHandler;
	private static Runnable exportRun;

	/**
	 * Active flows keyed by the ID from DataRecord.getRecordID; all access synchronizes on the
	 * map.
	 */
	private HashMap<Object, DataRecord> records = new HashMap<Object, DataRecord>();
	/**
	 * Records taken out of the map and waiting to be sent, in arrival order; export sends them
	 * from the front.
	 */
	private ArrayList<DataRecord> exportQueue;
	private TemplateFlowSet templateFlowSet = new TemplateFlowSet();
	/**
	 * Set when the first record enters an empty queue; once it has passed, the queue is exported
	 * even below prefMinRecordsByFlowset.
	 */
	private Date exportPacketExpirationTime;
	/**
	 * Closed by onDestroy to break listenDrivers out of accept().
	 */
	private ServerSocket exporterSocket;

	/**
	 * Builds the Intent for the concrete subclass, stores it and starts the service from the given
	 * activity.
	 */
	public static void start(Activity activity, Class<?> exporterImpl) {
		intent = new Intent(activity, exporterImpl);
		activity.startService(intent);
		Log.d("EXPORTER", "Service started");
	}
	
	public static Intent getIntent() {
		return intent;
	}

	public ExporterService() {
		super("ExporterService");
		
		exportQueue = new ArrayList<DataRecord>();
	}
	
	/**
	 * Runs on the IntentService worker thread; listenDrivers does not return until the socket
	 * closes, so the timer and templates must be set up before it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			isRunning = true;
			isForcedExport = false;
			
			onStart();
			
			createExportTimer();
			
			registerTemplates();
			listenDrivers();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Log.d("EXPORTER", "Stop service");
		try {
			// Cleared before the socket closes so that the SocketException accept() then throws is
			// not printed as an error.
			isRunning = false;
			
			// The socket is null when binding the drivers' port failed.
			if (exporterSocket != null)
				exporterSocket.close();
			// Removing callbacks and nulling exportHandler end the periodic check; a run already
			// in progress sees the null handler and does not repost itself.
			exportHandler.removeCallbacks(exportRun);
			exportThread.quit();
			exportHandler = null;
			
			Driver.flushUsedDrivers();
			purgeStatsTrackedNetflows();
			
			onStop();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	public abstract void onStart();

	public abstract void onStop();

	public abstract void registerTemplates() throws TemplateRecord.AlreadyUsedIDException, TemplateRecord.InadequateIDException, TemplateField.InadequateLengthException;

	public abstract boolean processPacketFiltering(byte[] headers) throws TemplateFlowSet.TemplateNotFoundException;
	
	/**
	 * Accepts driver connections until the socket is closed and gives each one its own thread; the
	 * accept loop only ends by an exception.
	 */
	private void listenDrivers() {
		try {
			exporterSocket = new ServerSocket(prefDriversPort);
			while (true) {
				final Socket driverSocket = exporterSocket.accept();

				synchronized (statConnectedDrivers) {
					statConnectedDrivers++;
				}
			      Log.d("EXPORTER", "Accept new driver");
		      	  Toast.makeText(this.getApplicationContext(), "New Driver connected", Toast.LENGTH_SHORT).show();
		      	  
				// launch a new thread for each driver
				new Thread() {
				    @Override
					public void run() {
				    	// Toast.makeText needs a Looper on a thread other than the main one, so
				    	// this thread prepares one.
				    	Looper.prepare();
				    	
				    	try {
				    		// One buffer per connection, reused for each header: it first holds
				    		// the 2-byte prefix, then the header overwrites it from index 0.
				    		byte[] headers = new byte[prefMaxHeadersSize];
				    		DataInputStream driverStream = new DataInputStream(driverSocket.getInputStream());
				    		
				    		// Each header arrives behind a 2-byte little-endian length. For
				    		// example, bytes 3C 00 mean 60 header bytes follow. The loop ends when
				    		// the driver closes the connection between headers.
				    		while (driverStream.read(headers, 0, 1) == 1) {
				    			driverStream.readFully(headers, 1, 1);
								// turn the 2 bytes into a 16 bits short
								ByteBuffer buffer = ByteBuffer.allocate(2);
							    buffer.order(ByteOrder.LITTLE_ENDIAN);
							    buffer.put(headers, 0, 2);
							    
								// The & 0xFFFF keeps the length unsigned, so bytes FF FF give
								// 65535 instead of -1.
								int headersSize = buffer.getShort(0) & 0xFFFF;

								if (headersSize > prefMaxHeadersSize || headersSize > headers.length) {
									throw new HeaderTooBigException();
								}
								
								// reads the next headersSize bytes, however many TCP segments they
								// arrive in
								driverStream.readFully(headers, 0, headersSize);
				    			
				    			synchronized (statSniffedPackets) {
				    				statSniffedPackets++;
				    			}
				    			
				    			// launch application-specific filtering process
				    			// to determine what netflow it belongs
				    			if (!processPacketFiltering(headers)) {
				    				// Only false results are counted here; recognized packets are
				    				// counted in processPacket.
				    				synchronized (statFailedSniffedPackets) {
				    					statFailedSniffedPackets++;
				    				}
				    			}
				    		}
				    	} catch (Exception e) {
				    		e.printStackTrace();
				    	}
				    	
				    	// Reached both on a clean disconnect and after any error, so the driver
				    	// count stays balanced.
				    	try {
				    		driverSocket.close();
				    	} catch (IOException e) {
				    		e.printStackTrace();
				    	}
				    	
				    	synchronized (statConnectedDrivers) {
				    		statConnectedDrivers--;
				    	}
				    	
				    	Log.d("EXPORTER", "Driver left");
				    	Toast.makeText(ExporterService.this.getApplicationContext(), "Driver left", Toast.LENGTH_SHORT).show();
				    }
				}.start();
			}
		} catch (SocketException e) {
			// After onDestroy the closed socket throws this on purpose, so it is reported only
			// while the service is still running.
			if (isRunning) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the template under its own ID in the flowset that export packets carry.
	 */
	public void registerTemplateRecord(TemplateRecord templateRecord) {
		templateFlowSet.registerTemplateRecord(templateRecord.getTemplateID(), templateRecord);
	}
		
	public TemplateRecord getRegistredTemplateRecord(int id) throws TemplateFlowSet.TemplateNotFoundException {
		return templateFlowSet.getRegistredTemplateRecord(id);
	}		
	
	/**
	 * Merges one header block into its flow: key fields are read into the given record to form its
	 * ID, then either the tracked record with that ID is updated, or the given record becomes a
	 * new flow if tracked plus queued records stay under prefMaxNetflowsToTrack. With a limit of
	 * 100, 60 active and 40 queued records, a new flow is rejected.
	 */
	public void processPacket(DataRecord record, byte[] headers) {
		// get NetflowKey fields to create the record ID
		record.initNetFlowKeyPartFields(headers);
		Object recordID = record.getRecordID(record.getTemplate().getTemplateID());
		
		// if there is already a record with this ID in the map
		synchronized (records) {
			if (records.containsKey(recordID)) {
				// then update that record by adding new header information 
				record = records.get(recordID);
				record.updateFields(headers);
			} else if (records.size() + exportQueue.size() < prefMaxNetflowsToTrack) {
				record.initNoNetFlowKeyPartFields(headers);
				records.put(recordID, record);
				
				synchronized (statActiveNetflows) {
					statActiveNetflows++;
				}
				
				Log.d("DEBUG", "New record");
			} else {
				synchronized (statRejectedNetFlows) {
					statRejectedNetFlows++;
				}
				
				Log.d("DEBUG", "New record rejected");
			}
			
			// A record already flagged as ended is skipped, so forceExpiration is applied only
			// once per flow.
			if (!record.isFlaggedEnded()) {
				record.setLastHeaders(headers);
				
				// check if the record must be added to the exportQueue for future export 
				// (in case it has ended/finished/is dead)
				if (record.isEnded(headers)) {
					// forceExpiration receives prefTimeBeforeNetFlowEnd; the export check queues
					// the record once its expiration time has passed.
					record.flagAsEnded();
					record.forceExpiration(prefTimeBeforeNetFlowEnd);
					Log.d("DEBUG", "Record ready to be exported");
				}
			}
		}
		
		// Counted on every call, including calls whose new flow was rejected.
		synchronized (statRecognizedSniffedPackets) {
			statRecognizedSniffedPackets++;
		}
	}
	
	
	/**
	 * Runs the export check right away on the caller's thread with isForcedExport set, so every
	 * tracked record is queued and sent whatever the queue size or deadline; does nothing before
	 * the timer exists.
	 */
	public static void forceExport() {
		if (exportRun != null) {
			isForcedExport = true;
			exportRun.run();
			isForcedExport = false;
		}
	}
	
	private void createExportTimer() {
		// create the exported thread machine and launch export periodic check
		if (exportHandler != null) {
			// Fields are static, so a timer left by an earlier instance is stopped before the new
			// one starts.
			exportHandler.removeCallbacks(exportRun);
			exportThread.quit();
			exportHandler = null;
		}
		exportThread = new HandlerThread("ExportThread");
		exportThread.start();
		exportHandler = new Handler(exportThread.getLooper());
		// Each pass queues expired records, exports if due, then posts itself again after
		// prefCheckToExportInterval seconds.
		exportRun = new Runnable() {
			@Override
			public void run() {
				Date date = new Date();
				ArrayList<Object> toExportQueue;
				
				// Lifts StrictMode limits on whatever thread runs this, which for forceExport is
				// the caller's thread, so the network send in export() is not refused there.
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
				
				Log.d("THREAD", "Checking for export");
				
				// Takes exportQueue before records, the same order as addToExportQueue.
				synchronized (exportQueue) {
					if (!records.isEmpty()) {
						// IDs are collected first because addToExportQueue removes entries from
						// records, which would break the keySet iteration with a
						// ConcurrentModificationException.
						toExportQueue = new ArrayList<Object>(); 
						// mark for future export the DataRecord or DataRecords that must be exported
						synchronized (records) {
							for (Object recordID : records.keySet()) {
								DataRecord record = records.get(recordID);
								if (date.after(record.getExpirationTime()) || isForcedExport) {
									toExportQueue.add(recordID);
								}
							}
						}
						
						for (Object recordID : toExportQueue) {
							addToExportQueue(recordID);
						}
					}
					
					if (!exportQueue.isEmpty()) {
						// export now if enough records are queued, the packet timeout
						// has passed or an export is forced; otherwise wait
						if (exportQueue.size() >= prefMinRecordsByFlowset || date.after(exportPacketExpirationTime) || isForcedExport) {
							try {
								export();
							} catch (Exportable.TemplateMismatchException e) {
								e.printStackTrace();
							}
						}
					}
				}
				
				// Null after onDestroy, which ends the chain of reposts.
				if (exportHandler != null)
					exportHandler.postDelayed(this, prefCheckToExportInterval * 1000);
			}
		};
		
		// The first check runs at once; later ones follow at the configured interval.
		exportHandler.post(exportRun);
	}
	
	/**
	 * Moves one record from the map to the end of the queue and shifts the active and waiting
	 * counters. An empty queue restarts the packet deadline: with prefPacketTimeout 30 and a first
	 * record queued at time t, the queue is sent at the first check after t + 30 s even if too few
	 * records are waiting.
	 */
	public void addToExportQueue(Object recordID) {
		// mark record as ready to be exported
		synchronized (exportQueue) {
			if (exportQueue.isEmpty()) {
				exportPacketExpirationTime  = new Date(new Date().getTime() + getPrefPacketTimeout() * 1000);
			}
			
			synchronized (records) {
				exportQueue.add(records.get(recordID));
				records.remove(recordID);
			}
			
			synchronized (statActiveNetflows) {
				statActiveNetflows--;
			}
			
			synchronized (statNetflowsWaitingToBeExported) {
				statNetflowsWaitingToBeExported++;
			}
			
			Log.d("DEBUG", "Record added to export queue");
		}
	}
	
	/**
	 * Sends the whole queue as one or more datagrams. Each packet takes records from the front,
	 * one DataFlowSet per template ID, until its encoded size reaches prefMaxExportPacketSize; the
	 * record that crosses the limit stays in that packet, so a packet can exceed the limit by one
	 * record.
	 */
	public void export() throws Exportable.TemplateMismatchException {
    	try (DatagramSocket collector = new DatagramSocket()) {
			InetAddress address = InetAddress.getByName(prefCollectorAddr);
			DatagramPacket networkPacket;
			ExportPacket exportPacket;
			DataFlowSet dataFlowSet;
			int totalExportedRecords = 0;
			boolean isTemplateNetFlowSent = false;
			
			synchronized (exportQueue) {
				while (exportQueue.size() > 0) {
					byte[] packet = null;
					exportPacket = new ExportPacket(getContentResolver());
					int lastPacketExportedRecords = 0;
					// At most one packet per call carries the templates: when the exported-packet
					// count is a multiple of prefSendTemplatesEveryNPackets (0, 20, 40 for a
					// setting of 20) or the export is forced; a setting of 0 turns off the
					// periodic case.
					if ((prefSendTemplatesEveryNPackets != 0 && (getStatExportedPackets() % prefSendTemplatesEveryNPackets == 0) || isForcedExport) && !isTemplateNetFlowSent) {
						exportPacket.setTemplateFlowSet(templateFlowSet);
						isTemplateNetFlowSent = true;
					}
					
					for (DataRecord record : exportQueue) {
						short templateID = record.getTemplate().getTemplateID();
						
						if (exportPacket.containsDataFlowSet(templateID)) {
							dataFlowSet = exportPacket.getDataFlowSet(templateID);
							dataFlowSet.addDataRecord(record);
						} else {
							dataFlowSet = new DataFlowSet(record.getTemplate());
							dataFlowSet.addDataRecord(record);
							exportPacket.addDataFlowSet(dataFlowSet);						
						}
	
						record.exportFields();
						lastPacketExportedRecords++;
						
						// check packet size
						packet = exportPacket.toPrimitiveBytes();
						// Encoding after each record makes the size check exact; the break keeps
						// the current record in lastPacketExportedRecords.
						if (packet.length >= prefMaxExportPacketSize) {
							break;
						}
					}
					
					networkPacket = new DatagramPacket(packet, packet.length, address, prefCollectorPort);
					collector.send(networkPacket);
					// The sequence number doubles as the exported-packet statistic and drives the
					// template interval above.
					ExportPacket.incSequenceNumber();
					
					totalExportedRecords += lastPacketExportedRecords;
					Log.d("DEBUG", "Export Packet Size: " + packet.length);
					// Records were taken from index 0 onward, so removing this many from the front
					// drops exactly the ones sent.
					for (int i = 0; i < lastPacketExportedRecords; i++) {
						exportQueue.remove(0);
					}
				}
				
				synchronized (statExportedNetFlows) {
					statExportedNetFlows += totalExportedRecords;
				}
				
				synchronized (statNetflowsWaitingToBeExported) {
					statNetflowsWaitingToBeExported = 0;
				}
				
				exportQueue.clear();
			}
		} catch (IOException e) {
			// A failed lookup or send leaves the unsent records in the queue for the next check.
			Log.i("NETWORK", "Temporary unreachable. Cannot send Export Packets.");
		}
	}

	/**
	 * Resets only the counters tied to tracked and queued records; packet and export totals keep
	 * their values.
	 */
	public static void purgeStatsTrackedNetflows() {
		synchronized (statActiveNetflows) {
			statActiveNetflows = 0;
		}
		synchronized (statNetflowsWaitingToBeExported) {
			statNetflowsWaitingToBeExported = 0;
		}
	}
	
	public static boolean isRunning() {
		return isRunning;
	}
	
	public static int getPrefDriversPort() {
		return prefDriversPort;
	}



	public static void setPrefDriversPort(int driversPort) {
		prefDriversPort = driversPort;
	}



	public static int getPrefCollectorPort() {
		return prefCollectorPort;
	}



	public static void setPrefCollectorPort(int collectorPort) {
		prefCollectorPort = collectorPort;
	}



	public static String getPrefCollectorAddr() {
		return prefCollectorAddr;
	}



	public static void setPrefCollectorAddr(String collectorAddr) {
		prefCollectorAddr = collectorAddr;
	}



	public static int getPrefMaxHeadersSize() {
		return prefMaxHeadersSize;
	}



	public static void setPrefMaxHeadersSize(int maxHeadersSize) {
		prefMaxHeadersSize = maxHeadersSize;
	}



	public static int getPrefMinRecordsByFlowset() {
		return prefMinRecordsByFlowset;
	}



	public static void setPrefMinRecordsByFlowset(int minRecordsByFlowset) {
		prefMinRecordsByFlowset = minRecordsByFlowset;
	}



	public static int getPrefSendTemplatesEveryNPackets() {
		return prefSendTemplatesEveryNPackets;
	}



	public static void setPrefSendTemplatesEveryNPackets(
			int sendTemplatesEveryNPackets) {
		prefSendTemplatesEveryNPackets = sendTemplatesEveryNPackets;
	}



	public static int getPrefCheckToExportInterval() {
		return prefCheckToExportInterval;
	}



	public static void setPrefCheckToExportInterval(int checkToExportInterval) {
		prefCheckToExportInterval = checkToExportInterval;
	}



	public static int getPrefCheckDriversInterval() {
		return prefCheckDriversInterval;
	}



	public static void setPrefCheckDriversInterval(int checkDriversInterval) {
		prefCheckDriversInterval = checkDriversInterval;
	}



	public static int getPrefNetflowTimeout() {
		return prefNetflowTimeout;
	}



	public static void setPrefNetflowTimeout(int netflowTimeout) {
		prefNetflowTimeout = netflowTimeout;
	}



	public static int getPrefPacketTimeout() {
		return prefPacketTimeout;
	}



	public static void setPrefPacketTimeout(int packetTimeout) {
		prefPacketTimeout = packetTimeout;
	}



	public static int getPrefMaxNetflowsToTrack() {
		return prefMaxNetflowsToTrack;
	}



	public static void setPrefMaxNetflowsToTrack(int maxNetflowsToTrack) {
		prefMaxNetflowsToTrack = maxNetflowsToTrack;
	}



	public static int getPrefTimeBeforeNetFlowEnd() {
		return prefTimeBeforeNetFlowEnd;
	}


	public static void setPrefTimeBeforeNetFlowEnd(int prefTimeBeforeNetFlowEnd) {
		ExporterService.prefTimeBeforeNetFlowEnd = prefTimeBeforeNetFlowEnd;
	}



	public static int getPrefMaxExportPacketSize() {
		return prefMaxExportPacketSize;
	}



	public static void setPrefMaxExportPacketSize(int prefMaxExportPacketSize) {
		ExporterService.prefMaxExportPacketSize = prefMaxExportPacketSize;
	}



	public static int getStatSniffedPackets() {
		return statSniffedPackets;
	}



	public static int getStatRecognizedSniffedPackets() {
		return statRecognizedSniffedPackets;
	}



	/**
	 * Derived, not counted: with 10 sniffed, 2 failed and 7 recognized it returns 1, the packets
	 * that passed filtering without reaching processPacket.
	 */
	public static int getStatUnrecognizedSniffedPackets() {
		return statSniffedPackets - statFailedSniffedPackets - statRecognizedSniffedPackets;
	}



	public static int getStatFailedSniffedPackets() {
		return statFailedSniffedPackets;
	}



	/**
	 * Reads ExportPacket's sequence number, so it counts datagrams sent, not records.
	 */
	public static int getStatExportedPackets() {
		return ExportPacket.getSequenceNumber();
	}



	public static int getStatExportedNetFlows() {
		return statExportedNetFlows;
	}



	public static int getStatRejectedNetFlows() {
		return statRejectedNetFlows;
	}



	public static int getStatConnectedDrivers() {
		return statConnectedDrivers;
	}



	public static int getStatActiveNetflows() {
		return statActiveNetflows;
	}



	public static int getStatNetflowsWaitingToBeExported() {
		return statNetflowsWaitingToBeExported;
	}
	
}
