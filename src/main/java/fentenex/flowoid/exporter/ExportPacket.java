/*
 * Builds one NetFlow version 9 export packet. toBytes writes a 20-byte big-endian header (version,
 * record count, milliseconds since boot, UNIX seconds, sequence number, source ID), then the
 * optional template flowset, then each data flowset. The boot time and the sequence number are
 * static, so every packet shares them. toBytes only reads the sequence number; callers advance it
 * through incSequenceNumber.
 */
package fentenex.flowoid.exporter;

import android.content.ContentResolver;
import android.provider.Settings;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Scanner;

public class ExportPacket implements Exportable {
	private final short version = 9;  // Netflow version
	private ContentResolver contentResolver; // used for getting the sourceID
	private static long bootEpoch = 0;
	private final short headerSize = 20; // total header size
	private TemplateFlowSet templateFlowSet;
	/**
	 * Keyed by flowset ID, which is the record template's ID, so adding a second flowset with the
	 * same ID replaces the first.
	 */
	private HashMap <Short, DataFlowSet> dataFlowSets;
	private static int sequenceNumber = 0;
	
	public ExportPacket (ContentResolver contentResolver) {
		this.dataFlowSets = new HashMap <Short, DataFlowSet> ();
		this.contentResolver = contentResolver;
	}
	
	public void setTemplateFlowSet (TemplateFlowSet templateFlowSet) {
		this.templateFlowSet = templateFlowSet;
	}
	
	public void addDataFlowSet (DataFlowSet dataFlowSet) {
		this.dataFlowSets.put(dataFlowSet.getFlowSetID(), dataFlowSet);
	}
	
	private short getVersion() { return this.version; }
	
	
	/**
	 * The header count is the number of records in all data flowsets plus the template flowset's
	 * count.
	 */
	private short getCount() {
		int count = 0;
		for ( Short flowSetID: dataFlowSets.keySet() ) {
			count += dataFlowSets.get(flowSetID).getCount();
		}
		if ( templateFlowSet!=null )
			count+=templateFlowSet.getCount();
		return (short) count;
	}
	
	public static long getBootEpoch() {
		// A cached value of zero means not yet computed. The boot time is the current time minus
		// the first field of /proc/uptime, converted from seconds. For example, an uptime of
		// "12.5" gives now minus 12500 ms. If the file is missing, uptime is taken as 0, so the
		// boot time becomes the time of the first call.
		if (bootEpoch == 0) {
			Scanner sc;
			String [] uptimeStr;
			double uptime;
			try {
				sc = new Scanner(new FileInputStream("/proc/uptime"));
				uptimeStr = sc.nextLine().split("\\s+");
				sc.close();
				uptime = Double.parseDouble(uptimeStr[0]) * 1000.0;
			} catch (FileNotFoundException e) {
				uptime = 0.0;
			}
			bootEpoch = (long)((new Date()).getTime() - uptime);
		}
		return bootEpoch;
	}
	
	private int getSysUpTime() {
		// Milliseconds since boot, truncated to int.
		return (int)((new Date()).getTime() - getBootEpoch());
	}
	
	// seconds since the UNIX epoch
	private int getUNIXsecs() {
		return (int) ( (new Date()).getTime()/1000 );
	}
	
	public static int getSequenceNumber() {
		return sequenceNumber;
	}
	
	public static void incSequenceNumber() {
		// thread issue, thus synchronizing
		synchronized ( ExportPacket.class ) {
			sequenceNumber++;
		}
	}
	
	private int getSourceID() {
		String androidID = Settings.Secure.getString(contentResolver,
				Settings.Secure.ANDROID_ID);
		return Math.abs(androidID.hashCode());
	}
	
	public DataFlowSet getDataFlowSet (short flowSetID) {
		return dataFlowSets.get(flowSetID);
	}
	
	public boolean containsDataFlowSet (short flowSetID) {
		return dataFlowSets.containsKey(flowSetID);
	}
	
	public short getTotalLength() {
		short length = 0;
		if ( templateFlowSet != null )
			length += templateFlowSet.getTotalLength();
		for ( Short flowSetID: dataFlowSets.keySet() )
			length += dataFlowSets.get(flowSetID).getTotalLength();
		// The flowset lengths are summed in a short, and the fixed 20-byte header is added.
		return (short) (length+this.headerSize);
	}
	
	/**
	 * Layout order: header, then the template flowset, then the data flowsets in HashMap iteration
	 * order.
	 */
	public ArrayList <Byte> toBytes() throws TemplateMismatchException {
		ArrayList <Byte> bytes = new ArrayList <Byte> ();
		ByteBuffer headers = ByteBuffer.allocate(this.headerSize);
		headers.order(ByteOrder.BIG_ENDIAN);
		headers.putShort(getVersion());
		headers.putShort(getCount());
		headers.putInt(getSysUpTime());
		headers.putInt(getUNIXsecs());
		headers.putInt(getSequenceNumber());
		headers.putInt(getSourceID());
		for ( Byte b: headers.array() )
			bytes.add(b);
		if( templateFlowSet!=null )
			bytes.addAll(templateFlowSet.toBytes());
		for ( Short flowSetID: dataFlowSets.keySet() )
			bytes.addAll(dataFlowSets.get(flowSetID).toBytes());
		return bytes;
	}
	
	public byte [] toPrimitiveBytes() throws TemplateMismatchException {
		ArrayList <Byte> bytes = toBytes();
		byte [] pBytes = new byte [bytes.size()];
		for ( int i = 0; i < pBytes.length; i++ ) {
			pBytes[i] = bytes.get(i);
		}
		
		return pBytes;
	}
};
