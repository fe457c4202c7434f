/*
 * Collects template records under integer keys and serializes them as one flow set: a four-byte
 * big-endian header holding flow set ID 0 and the total length, followed by each record's own
 * bytes. A record must be registered before it can be looked up or exported.
 */
package fentenex.flowoid.exporter;

import android.annotation.SuppressLint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Bare and simple implementation
 */

public class TemplateFlowSet implements Exportable{
	
	public static class TemplateNotFoundException extends Exception {

		private static final long serialVersionUID = 1L;
		
		private final String message = "Template not found. You MUST register it before!";
		
		public String getMessage() {
			return message;
		}
	}
	
	/**
	 * Written as the first two header bytes of every export.
	 */
	private final short flowSetID = 0;
	private final short headerSize = 4;
	
	/**
	 * Keyed by the caller's id, which need not match the record's own template ID. Both length and
	 * byte output iterate in HashMap order, not registration order.
	 */
	private HashMap<Integer, TemplateRecord> templateRecords = new HashMap<Integer, TemplateRecord>();
	
	@SuppressLint("UseSparseArrays")
	public TemplateFlowSet(){
		
	}
	
	
	public void registerTemplateRecord(int id, TemplateRecord templateRecord){
		// Registering an id that is already present replaces the earlier record.
		templateRecords.put(id, templateRecord);
	}
	
	public TemplateRecord getRegistredTemplateRecord(int id) throws TemplateNotFoundException{
		
		if(templateRecords.containsKey(id)){
			return templateRecords.get(id);
		}
		else{
			throw new TemplateNotFoundException();
		}
	}
	
	public short getFlowSetID() {
		return flowSetID;
	}

	public short getCount() {
		return (short)templateRecords.size();
	}

	public short getTotalLength() {
		short length = 0;
		for(int i: templateRecords.keySet()){
			// Sums each record's length and then adds the 4-byte header. For example, records of
			// 12 and 20 bytes give 36.
			length += templateRecords.get(i).getTotalLength();
		}
		return (short) (headerSize + length);
	}

	public ArrayList<Byte> toBytes() {
		ArrayList<Byte> bytes = new ArrayList<Byte>();

		ByteBuffer headers = ByteBuffer.allocate(headerSize);
		headers.order(ByteOrder.BIG_ENDIAN);
		headers.putShort(getFlowSetID());
		headers.putShort(getTotalLength());

		for(byte b: headers.array()){
			bytes.add(b);
		}

		// Records follow the header in the same key order that getTotalLength walked.
		for(int i: templateRecords.keySet()){
			bytes.addAll(templateRecords.get(i).toBytes());
		}

		return bytes;
	}
}
